package io.rennetec.game

/** Sorted race standings; ties share a rank, ordered by kart id for stability. */
fun GameSnapshot.matchStandings(): List<MatchStanding> {
    // Sorting ties by id keeps equal scores in a repeatable order.
    val sorted = karts.sortedWith(
        compareByDescending<Kart> { it.score }.thenBy { it.id }
    )
    var rank = 1
    // Ranks follow competition style: scores 10, 10, 7 give ranks 1, 1, 3. The rank only jumps to
    // index+1 when the score changes.
    return sorted.mapIndexed { i, kart ->
        if (i > 0 && kart.score != sorted[i - 1].score) rank = i + 1
        MatchStanding(
            kartId = kart.id,
            rank = rank,
            name = racerLabel(kart.id),
            score = kart.score,
            isLocal = kart.id == localKartId,
            isWinner = kart.id == winnerId,
        )
    }
}
