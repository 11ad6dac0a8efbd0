/*
 * Builds a SelectRecentListeningSessions from one eleven-column row of the
 * selectRecentListeningSessions query by standing in for its constructor. The generic invoke takes
 * untyped values, coerces the seven numeric ones and the four strings, and forwards them to the
 * typed invoke, which calls the constructor in the same order.
 */
package com.draroren.librarian.db

import kotlin.jvm.functions.Function11
import kotlin.jvm.internal.FunctionReferenceImpl

/** Constructor reference to [SelectRecentListeningSessions], used to map rows of the selectRecentListeningSessions query. */
internal object SelectRecentListeningSessionsRef : FunctionReferenceImpl(11, SelectRecentListeningSessions::class.java, "<init>", "<init>(JJJJDJJLjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", 0), Function11<Any?, Any?, Any?, Any?, Any?, Any?, Any?, Any?, Any?, Any?, Any?, SelectRecentListeningSessions> {
  /**
   * Arguments reach the constructor unchanged, so p0 to p10 must follow its parameter order.
   */
  fun invoke(
    p0: kotlin.Long,
    p1: kotlin.Long,
    p2: kotlin.Long,
    p3: kotlin.Long,
    p4: kotlin.Double,
    p5: kotlin.Long,
    p6: kotlin.Long,
    p7: kotlin.String?,
    p8: kotlin.String?,
    p9: kotlin.String?,
    p10: kotlin.String?,
  ): SelectRecentListeningSessions = SelectRecentListeningSessions(
    p0,
    p1,
    p2,
    p3,
    p4,
    p5,
    p6,
    p7,
    p8,
    p9,
    p10,
  )

  /**
   * The fifth value becomes a Double and the other numeric ones Longs, so a Float 2.5f yields 2.5;
   * a null in p1 through p7 throws at the cast, while p8 to p11 accept null.
   */
  override fun invoke(
    p1: Any?,
    p2: Any?,
    p3: Any?,
    p4: Any?,
    p5: Any?,
    p6: Any?,
    p7: Any?,
    p8: Any?,
    p9: Any?,
    p10: Any?,
    p11: Any?,
  ): SelectRecentListeningSessions = invoke(
    (p1 as Number).toLong(),
    (p2 as Number).toLong(),
    (p3 as Number).toLong(),
    (p4 as Number).toLong(),
    (p5 as Number).toDouble(),
    (p6 as Number).toLong(),
    (p7 as Number).toLong(),
    p8 as kotlin.String?,
    p9 as kotlin.String?,
    p10 as kotlin.String?,
    p11 as kotlin.String?,
  )
}
