package io.fenbetor.mnnapilib

import android.graphics.PointF
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.sqrt

/**
 * 1) Moore-Neighbor boundary tracing
 * 2) Douglas-Peucker simplification
 * 3) Scale contour points from mask size to original image size
 */
object PolygonExtractor {

    // 8-neighborhood in clockwise order starting at East
    private val nbr = arrayOf(
        Pair(1, 0),   // 0: E
        Pair(1, 1),   // 1: SE
        Pair(0, 1),   // 2: S
        Pair(-1, 1),  // 3: SW
        Pair(-1, 0),  // 4: W
        Pair(-1, -1), // 5: NW
        Pair(0, -1),  // 6: N
        Pair(1, -1)   // 7: NE
    )

    /**
     * Extract polygon from a flattened mask; pixels with value > 0 are foreground.
     * @param mask        flattened mask array
     * @param base        offset into `mask` (for row-major (size,size) slices in a 4D tensor)
     * @param size        square side length
     * @param origW       original image width (to scale polygon back)
     * @param origH       original image height (to scale polygon back)
     * @return polygon points in original-image coordinates, or null if no contour
     */
    fun maskToPolygon(
        mask: FloatArray,
        base: Int,
        size: Int,
        origW: Int,
        origH: Int
    ): List<PointF>? {
        fun isForeground(x: Int, y: Int): Boolean {
            if (x < 0 || x >= size || y < 0 || y >= size) return false
            val idx = base + y * size + x
            return mask[idx] > 0f
        }

        // Find first foreground pixel (scan left-to-right, top-to-bottom)
        var startPt: Pair<Int, Int>? = null
        outer@ for (y in 0 until size) {
            for (x in 0 until size) {
                if (isForeground(x, y)) {
                    startPt = Pair(x, y)
                    break@outer
                }
            }
        }
        val contour = mutableListOf<Pair<Int, Int>>()
        if (startPt != null) {
            contour.add(startPt)
            var current = startPt!!
            var dir = 4 // start looking West
            val maxSteps = size * size * 2
            var steps = 0
            while (steps++ < maxSteps) {
                var next: Pair<Int, Int>? = null
                var foundIdx = -1
                val searchStart = (dir + 1) % 8
                for (i in 0 until 8) {
                    val nextDir = (searchStart + i) % 8
                    val nx = current.first + nbr[nextDir].first
                    val ny = current.second + nbr[nextDir].second
                    if (isForeground(nx, ny)) {
                        next = Pair(nx, ny)
                        foundIdx = nextDir
                        break
                    }
                }
                if (next == null) break
                // stop if returned to start with enough contour length
                if (next == startPt && contour.size > 1) break
                contour.add(next)
                // prepare next search direction: opposite of found dir
                dir = (foundIdx + 4) % 8
                current = next
            }
        }

        if (contour.size < 3) return null

        // Perimeter
        var perimeter = 0.0
        for (i in contour.indices) {
            val p1 = contour[i]
            val p2 = contour[(i + 1) % contour.size]
            perimeter += hypot((p2.first - p1.first).toDouble(), (p2.second - p1.second).toDouble())
        }

        // Douglas–Peucker with epsilon = perimeter * 0.01
        val epsilon = perimeter * 0.01
        var poly = douglasPeucker(contour, epsilon)
        if (poly.size < 3) {
            // If simplification fails, use bounding box as a last resort
            val xs = contour.map { it.first }
            val ys = contour.map { it.second }
            val minX = xs.min()
            val minY = ys.min()
            val maxX = xs.max()
            val maxY = ys.max()
            poly = listOf(
                Pair(minX, minY),
                Pair(maxX, minY),
                Pair(maxX, maxY),
                Pair(minX, maxY)
            )
        }

        // Scale from (size x size) to (origW x origH)
        val sx = origW.toFloat() / size.toFloat()
        val sy = origH.toFloat() / size.toFloat()
        return poly.map { p -> PointF(p.first * sx, p.second * sy) }
    }

    private fun traceBoundary(size: Int, fg: (Int, Int) -> Boolean): List<Pair<Int, Int>> {
        // find first foreground scanning row-by-row
        var start: Pair<Int, Int>? = null
        outer@ for (y in 0 until size) {
            for (x in 0 until size) {
                if (fg(x, y)) { start = Pair(x, y); break@outer }
            }
        }
        if (start == null) return emptyList()

        val contour = mutableListOf<Pair<Int, Int>>()
        contour.add(start)

        var current = start!!
        var lookDir = 4 // start backtracking from West
        val maxSteps = size * size * 2

        var steps = 0
        while (steps < maxSteps) {
            steps++
            var found: Pair<Int, Int>? = null
            var foundDir = -1
            val searchStart = (lookDir + 1) % 8
            for (i in 0 until 8) {
                val d = (searchStart + i) % 8
                val nx = current.first + nbr[d].first
                val ny = current.second + nbr[d].second
                if (fg(nx, ny)) { found = Pair(nx, ny); foundDir = d; break }
            }
            if (found == null) break
            if (found == start && contour.size > 1) break
            contour.add(found)
            lookDir = (foundDir + 4) % 8 // backtrack dir: opposite of current
            current = found
        }
        return contour
    }

    /** Perpendicular distance from point p to line segment (a,b). */
    private fun perpDist(p: Pair<Int, Int>, a: Pair<Int, Int>, b: Pair<Int, Int>): Double {
        val dx = (b.first - a.first).toDouble()
        val dy = (b.second - a.second).toDouble()
        if (dx == 0.0 && dy == 0.0) return hypot((p.first - a.first).toDouble(), (p.second - a.second).toDouble())
        val cross = abs(dy * (a.first - p.first) - dx * (a.second - p.second))
        val len = sqrt(dx * dx + dy * dy)
        return cross / len
    }

    private fun douglasPeucker(points: List<Pair<Int, Int>>, epsilon: Double): List<Pair<Int, Int>> {
        if (points.size < 3) return points
        val first = points.first()
        val last = points.last()
        var maxDist = 0.0
        var maxIndex = 0
        for (i in 1 until points.size - 1) {
            val d = perpDist(points[i], first, last)
            if (d > maxDist) { maxDist = d; maxIndex = i }
        }
        return if (maxDist > epsilon) {
            val left = douglasPeucker(points.subList(0, maxIndex + 1), epsilon)
            val right = douglasPeucker(points.subList(maxIndex, points.size), epsilon)
            left.dropLast(1) + right
        } else {
            listOf(first, last)
        }
    }
}
