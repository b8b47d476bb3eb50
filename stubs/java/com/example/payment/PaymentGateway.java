/*
 * Stand-in for an online payment gateway, which can't be had here. It takes no payment: every
 * charge comes back unpaid.
 */
package com.example.payment;

public class PaymentGateway {

    /**
     * Charges the amount under the transaction id; true when it is paid.
     */
    public static boolean pay(String transactionId, double amount) {
        return false;
    }
}
