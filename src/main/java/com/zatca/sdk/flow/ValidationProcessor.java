package com.zatca.sdk.flow;

import java.io.File;

/**
 * Contract for checking one invoice file and reporting the result.
 */
public interface ValidationProcessor {
    void run(File invoice);
}
