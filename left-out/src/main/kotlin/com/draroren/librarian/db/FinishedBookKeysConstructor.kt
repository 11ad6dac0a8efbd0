/*
 * Maps a bookId and a nullable finishedAt to SelectFinishedBookKeys through Function2; the boxed
 * java/lang/Long in the descriptor is what lets finishedAt be null.
 */
package com.draroren.librarian.db

import kotlin.jvm.internal.FunctionReferenceImpl

private object FinishedBookKeysConstructor : FunctionReferenceImpl(
  2,
  SelectFinishedBookKeys::class.java,
  "<init>",
  "<init>(JLjava/lang/Long;)V",
  0,
),
  Function2<Long, Long?, SelectFinishedBookKeys> {
  override fun invoke(bookId: Long, finishedAt: Long?): SelectFinishedBookKeys = SelectFinishedBookKeys(bookId, finishedAt)
}
