/*
 * Turns one nine-column row into a Listening_session by standing in for its constructor: the
 * generic invoke coerces the untyped column values and forwards them to the typed invoke, which
 * calls the constructor.
 */
package com.draroren.librarian.db

import kotlin.jvm.functions.Function9
import kotlin.jvm.internal.FunctionReferenceImpl

/** Constructor reference to [Listening_session], used to map rows of the selectListeningSessionsByBookId query. */
internal object SelectListeningSessionsByBookIdRef : FunctionReferenceImpl(9, Listening_session::class.java, "<init>", "<init>(JJJJDJJLjava/lang/String;Ljava/lang/String;)V", 0), Function9<Any?, Any?, Any?, Any?, Any?, Any?, Any?, Any?, Any?, Listening_session> {
  /**
   * Passes its arguments to the constructor unchanged and in the same order.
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
  ): Listening_session = Listening_session(
    p0,
    p1,
    p2,
    p3,
    p4,
    p5,
    p6,
    p7,
    p8,
  )

  /**
   * Casting to Number before converting accepts any numeric type, so an Int 5 becomes 5L; a null
   * or non-numeric value in the first seven slots throws, while the two strings may be null.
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
  ): Listening_session = invoke(
    (p1 as Number).toLong(),
    (p2 as Number).toLong(),
    (p3 as Number).toLong(),
    (p4 as Number).toLong(),
    (p5 as Number).toDouble(),
    (p6 as Number).toLong(),
    (p7 as Number).toLong(),
    p8 as kotlin.String?,
    p9 as kotlin.String?,
  )
}
