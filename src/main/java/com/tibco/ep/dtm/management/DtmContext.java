/*
 * Carries the administration client's product home directory, which is passed to destinations and
 * nodes.
 */
package com.tibco.ep.dtm.management;

import java.nio.file.Path;

/**
 * The administration client's installation: where the product lives.
 */
public class DtmContext {

    private final Path productHome;

    public DtmContext(Path productHome) {
        this.productHome = productHome;
    }

    public Path getProductHome() {
        return productHome;
    }
}
