/*
 * Shared counter for issue report rows, starting at zero and raised by one per increment call.
 */
package com.zaldaria.tm4j.reports.dto;

public abstract class AbstractIssuesReportedDTO {

    private Integer quantity = 0;

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(final Integer count) {
        this.quantity = count;
    }

    /**
     * The counter is unboxed here, so calling this after setQuantity(null) throws
     * NullPointerException.
     */
    public void increment() {
        this.quantity++;
    }

}
