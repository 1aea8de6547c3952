/*
 * Plain Exception subclass that carries only a message and adds no fields.
 */
package ru.telrerex.app.features.home

class CheckoutException(message: String) : Exception(message)
