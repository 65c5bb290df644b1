/*
 * Server reply whose one field, mass, Gson fills from JSON.
 */
package ru.pelvaFen.net.responses;

public class BaseResponse {

    String mass;

    public String getMass() {
        return mass;
    }
}
