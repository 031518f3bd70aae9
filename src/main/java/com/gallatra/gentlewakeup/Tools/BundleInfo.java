/*
 * Keeps a product id and title, as InAppInfo does, plus the products it contains, copied into a
 * list of its own.
 */
package com.gallatra.gentlewakeup.Tools;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A product that unlocks several products at once.
 */
public class BundleInfo extends InAppInfo {
    public ArrayList<InAppInfo> bundleProducts;

    public BundleInfo(String productId, String title, InAppInfo... bundleProducts) {
        super(productId, title);
        this.bundleProducts = new ArrayList<>(Arrays.asList(bundleProducts));
    }
}
