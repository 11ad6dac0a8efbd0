/*
 * Turns six positional values into a History_event via Function6 without reordering; the
 * descriptor's String, three J and two String entries match p1 to p6.
 */
package com.draroren.librarian.db

import kotlin.jvm.internal.FunctionReferenceImpl

private object HistoryEventsConstructor : FunctionReferenceImpl(
  6,
  History_event::class.java,
  "<init>",
  "<init>(Ljava/lang/String;JJJLjava/lang/String;Ljava/lang/String;)V",
  0,
),
  Function6<String, Long, Long, Long,
    String, String, History_event> {
  override fun invoke(
    p1: String,
    p2: Long,
    p3: Long,
    p4: Long,
    p5: String,
    p6: String,
  ): History_event = History_event(p1, p2, p3, p4, p5, p6)
}
