package ru.telrerex.app.features.login

/**
 * The message carries the full response body. statusCode stays readable by callers.
 */
public class AuthApiException(
    public val statusCode: Int,
    responseBody: String,
) : Exception("Auth API returned HTTP $statusCode: $responseBody")
