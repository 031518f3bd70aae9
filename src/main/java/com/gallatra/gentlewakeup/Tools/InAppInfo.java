package com.gallatra.gentlewakeup.Tools;

import java.io.Serializable;

/**
 * A product of the store: its id (SKU, also the key of its unlock state) and its display title.
 */
public class InAppInfo implements Serializable {
    public String productId;
    public String title;

    public InAppInfo(String productId, String title) {
        this.productId = productId;
        this.title = title;
    }

    @Override
    public String toString() {
        return productId;
    }
}
