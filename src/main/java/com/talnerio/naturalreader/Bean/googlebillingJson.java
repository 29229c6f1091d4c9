/*
 * Fields of one purchase record: purchaseTime is a long, purchaseState an int, autoRenewing a
 * boolean, and the rest Strings.
 */
package com.talnerio.naturalreader.Bean;

public class googlebillingJson{
    public String orderId;
    public String packageName;
    public String productId;
    public long purchaseTime;
    public int purchaseState;
    public String purchaseToken ;
    public boolean autoRenewing;
}
