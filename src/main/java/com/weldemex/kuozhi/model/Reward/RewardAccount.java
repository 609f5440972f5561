/*
 * Holds the available coin amount and coin name as Strings, a tip text and a toUser record.
 */
package com.weldemex.kuozhi.model.Reward;

import com.weldemex.kuozhi.model.User;

public class RewardAccount {
    public String currAvailableCoin;
    public String coin_name;
    public String rewardtip;
    public User toUser;
}
