/*
 * Records a previous, replacement and account triple that a later retry must match exactly.
 */
package co.zw.niaxatechnologies.client

internal data class IdentityRetry(
    val previous: String,
    val replacement: String,
    val account: String,
) {
    /**
     * Any empty field makes every match fail, even when the arguments are also empty.
     */
    fun matches(failed: String, current: String, currentAccount: String): Boolean =
        previous.isNotEmpty() && replacement.isNotEmpty() && account.isNotEmpty() &&
            failed == previous && current == replacement && currentAccount == account
}
