/*
 * Callback that fills a SwipeMenu with the items it should show.
 */
package com.weldemex.kuozhi.view.refreshandswipemenu;

/**
 * 专门用于定义侧滑菜单项目的样式。
 */
public interface SwipeMenuCreator {

	void create(SwipeMenu menu);

}
