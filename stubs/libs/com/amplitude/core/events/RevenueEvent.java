/*
 * Stand-in for Amplitude's com.amplitude.core.events.RevenueEvent (analytics-core; its servers
 * can't be reached): a purchase to record.
 */
package com.amplitude.core.events;

public class RevenueEvent {

    private String productId;
    private Double price;
    private Integer quantity;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }
}
