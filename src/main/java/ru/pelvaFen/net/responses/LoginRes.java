/*
 * Login or registration reply: the success flag and token, plus mass.
 */
package ru.pelvaFen.net.responses;

public class LoginRes extends BaseResponse {

    boolean success;
    String auch;

    public boolean isSuccess() {
        return success;
    }

    public String getAuch() {
        return auch;
    }
}
