/*
 * Holds one titled record block and its already-wrapped lines of text.
 */
package co.zw.niaxatechnologies.client

data class ReportSection(val title: String, val lines: List<String>)
