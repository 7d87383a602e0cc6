/*
 * Signals a failed API call, carrying its status code alongside the message.
 */
package co.zw.niaxatechnologies.client

class ApiFailure(
    val status: Int,
    message: String,
) : Exception(message)
