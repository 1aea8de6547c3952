package ru.telrerex.app.features.login

/**
 * Wraps any decode failure and keeps the original exception as cause.
 */
public class AuthApiResponseException(cause: Throwable) : Exception("Auth API returned an invalid response", cause)
