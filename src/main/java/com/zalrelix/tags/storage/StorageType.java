/*
 * Storage backends the config can name; SQLITE and MYSQL share one implementation.
 */
package com.zalrelix.tags.storage;

public enum StorageType {
    YAML,
    SQLITE,
    MYSQL
}
