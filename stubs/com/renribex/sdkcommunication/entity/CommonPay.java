// Stand-in for the game platform's SDK, which no registry serves.
package com.renribex.sdkcommunication.entity;

/** An order from the page's JSON. */
public class CommonPay {
    public String orderId;
    public String productName;
    public String amount;
}
