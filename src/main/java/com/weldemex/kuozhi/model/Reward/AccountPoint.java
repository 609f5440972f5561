/*
 * Holds an account's cash and reward amounts, both kept as Strings.
 */
package com.weldemex.kuozhi.model.Reward;

public class AccountPoint {

    public String cash;
    public String reward;
}
