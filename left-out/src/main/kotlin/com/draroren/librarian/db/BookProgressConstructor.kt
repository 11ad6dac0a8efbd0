/*
 * Wraps the Book_progress constructor as a seven-argument function reference, so code that takes a
 * Function7 can build rows; invoke passes p1 through p7 in order.
 */
package com.draroren.librarian.db

import kotlin.jvm.internal.FunctionReferenceImpl

private object BookProgressConstructor : FunctionReferenceImpl(
  7,
  Book_progress::class.java,
  "<init>",
  "<init>(JJJJJLjava/lang/Long;Ljava/lang/Long;)V",
  0,
),
  Function7<Long, Long, Long, Long,
    Long, Long?, Long?,
    Book_progress> {
  override fun invoke(
    p1: Long,
    p2: Long,
    p3: Long,
    p4: Long,
    p5: Long,
    p6: Long?,
    p7: Long?,
  ): Book_progress = Book_progress(p1, p2, p3, p4, p5, p6, p7)
}
