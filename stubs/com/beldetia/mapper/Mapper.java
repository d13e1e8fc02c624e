/*
 * Stand-in for the maker's reaction mapper interface, which can't be had: only the mapping
 * styles that the reaction mapper command chooses from.
 */
package com.beldetia.mapper;

public interface Mapper {

    /** CHANGING and MATCHING map anew; COMPLETE keeps the given maps and maps the rest. */
    enum MappingStyle {
        CHANGING, MATCHING, COMPLETE
    }
}
