package com.drateza.comic.model;

/**
 * The JSON of a billing purchase (Purchase.getOriginalJson()).
 */
public class Order {
    /** 0 means purchased. */
    public int purchaseState;
}
