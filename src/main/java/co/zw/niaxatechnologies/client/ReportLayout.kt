/*
 * Splits report sections into pages of at most capacity lines, counting each section title as a
 * line and continuing long sections on later pages under " (continued)" titles.
 */
package co.zw.niaxatechnologies.client

object ReportLayout {
    fun pages(sections: List<ReportSection>, capacity: Int): List<List<ReportSection>> {
        require(capacity >= 6)
        val pages = mutableListOf<List<ReportSection>>()
        var current = mutableListOf<ReportSection>()
        var used = 0
        fun push() { pages.add(current); current = mutableListOf(); used = 0 }
        for (section in sections) {
            var offset = 0
            do {
                // Fewer than three free lines starts a new page, so a title gets at least two of
                // its lines.
                if (capacity - used < 3) push()
                val take = minOf(section.lines.size - offset, capacity - used - 1)
                val part = section.lines.drop(offset).take(take)
                current.add(ReportSection(section.title + if (offset > 0) " (continued)" else "", part))
                used += part.size + 1; offset += part.size
                if (offset < section.lines.size) push()
            } while (offset < section.lines.size)
        }
        if (current.isNotEmpty()) pages.add(current)
        return pages
    }
}
