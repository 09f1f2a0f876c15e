/*
 * Lists five booking-time choices, each carrying a description string that matches its constant
 * name exactly.
 */
package com.quareren.superapp.dto;

public enum AvailableBookingTimeTypeDto {
    Empty("Empty"), FirstFromLeft("FirstFromLeft"), FirstFromRight("FirstFromRight"), Random("Random"), FarFromOthers("FarFromOthers");
 
    private String desc;
 
    AvailableBookingTimeTypeDto(String desc) {
       this.desc = desc;
    }
 
    public String getDescription() {
       return desc;
    }
    
    /**
     * Returns the stored description rather than name(), so renaming a constant without also
     * changing its string makes the two differ.
     */
    @Override
    public String toString() {
        return desc;
     }
}
