/*
 * Contract for building the shared Configuration, with or without command-line arguments.
 */
package com.zatca.configuration.loader;

import com.zatca.configuration.enums.Configuration;

public interface ConfigurationLoader {
    Configuration loadConfiguration();

    Configuration loadConfiguration(String[] args) throws IllegalArgumentException;
}
