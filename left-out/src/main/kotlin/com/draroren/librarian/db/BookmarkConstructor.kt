/*
 * Exposes the Bookmark constructor as a nine-argument function object; invoke forwards p1 to p9
 * unchanged, and the descriptor string must list the same types in that order.
 */
package com.draroren.librarian.db

import kotlin.jvm.internal.FunctionReferenceImpl

private object BookmarkConstructor : FunctionReferenceImpl(
  9,
  Bookmark::class.java,
  "<init>",
  "<init>(JJJLjava/lang/String;Ljava/lang/String;JJLjava/lang/Long;Ljava/lang/String;)V",
  0,
),
  Function9<Long, Long, Long, String,
    String?, Long, Long, Long?,
    String?, Bookmark> {
  override fun invoke(
    p1: Long,
    p2: Long,
    p3: Long,
    p4: String,
    p5: String?,
    p6: Long,
    p7: Long,
    p8: Long?,
    p9: String?,
  ): Bookmark = Bookmark(p1, p2, p3, p4, p5, p6, p7, p8, p9)
}
