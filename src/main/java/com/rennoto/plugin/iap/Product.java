/*
 * Pairs a product id with a price kept as text, both set once in the constructor and never parsed
 * or changed.
 */
package com.rennoto.plugin.iap;

/**
 * A store product: its id and its price as the store shows it.
 */
public class Product {
    private final String _id;
    private final String _price;

    public Product(String id, String price) {
        _id = id;
        _price = price;
    }

    public String getId() {
        return _id;
    }

    public String getPrice() {
        return _price;
    }
}
