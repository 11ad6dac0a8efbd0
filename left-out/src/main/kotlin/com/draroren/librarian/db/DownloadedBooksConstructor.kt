/*
 * Creates SelectDownloadedBooks rows from 56 positional values through a FunctionN-based callable
 * reference, since Kotlin's numbered function types only reach 22 parameters. The vararg invoke
 * checks for exactly 56 elements, casts each to the type of its position and calls the typed
 * invoke. That typed invoke forwards all 56 values unchanged to the SelectDownloadedBooks
 * constructor. Its parameter list matches the Book mapping in BooksByIdsConstructor except that
 * the twentieth value is a non-null String.
 */
package com.draroren.librarian.db

import kotlin.jvm.functions.FunctionN
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The descriptor names the JVM constructor being referenced; its sequence of J, java/lang/Long,
 * java/lang/String and java/lang/Double entries must line up with p1 to p56 one for one.
 */
private object DownloadedBooksConstructor : FunctionReferenceImpl(
  56,
  SelectDownloadedBooks::class.java,
  "<init>",
  "<init>(JLjava/lang/String;Ljava/lang/String;Ljava/lang/Long;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Long;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Long;Ljava/lang/Double;Ljava/lang/Long;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Long;Ljava/lang/String;Ljava/lang/String;JLjava/lang/String;JJJJJLjava/lang/Double;Ljava/lang/Long;Ljava/lang/String;Ljava/lang/Long;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Long;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Long;JLjava/lang/Long;Ljava/lang/Long;Ljava/lang/Long;JJJJLjava/lang/String;Ljava/lang/String;JLjava/lang/String;Ljava/lang/String;JJLjava/lang/Long;JLjava/lang/String;Ljava/lang/String;)V",
  0
),
  FunctionN<SelectDownloadedBooks> {
  override fun invoke(vararg p1: Any?): SelectDownloadedBooks {
    // An array whose size is not 56 fails here with IllegalArgumentException and the message
    // shown.
    require(p1.size == 56) { "Expected 56 arguments" }
    // p1[19] is cast to non-null String, so a row whose twentieth value is null throws here,
    // whereas the Book constructors accept null in that slot.
    return invoke(p1[0] as Long, p1[1] as String, p1[2] as String?, p1[3] as Long?, p1[4] as String?, p1[5] as String?, p1[6] as Long?, p1[7] as String?, p1[8] as String, p1[9] as String?, p1[10] as Long?, p1[11] as Double?, p1[12] as Long?, p1[13] as String, p1[14] as String, p1[15] as Long?, p1[16] as String?, p1[17] as String, p1[18] as Long, p1[19] as String, p1[20] as Long, p1[21] as Long, p1[22] as Long, p1[23] as Long, p1[24] as Long, p1[25] as Double?, p1[26] as Long?, p1[27] as String?, p1[28] as Long?, p1[29] as String?, p1[30] as String?, p1[31] as String?, p1[32] as String?, p1[33] as Long?, p1[34] as String?, p1[35] as String, p1[36] as Long?, p1[37] as Long, p1[38] as Long?, p1[39] as Long?, p1[40] as Long?, p1[41] as Long, p1[42] as Long, p1[43] as Long, p1[44] as Long, p1[45] as String, p1[46] as String?, p1[47] as Long, p1[48] as String?, p1[49] as String?, p1[50] as Long, p1[51] as Long, p1[52] as Long?, p1[53] as Long, p1[54] as String?, p1[55] as String?)
  }

  /**
   * Typed overload with p20 declared as String; any other change to SelectDownloadedBooks'
   * parameters needs the same edit here, in the casts and in the descriptor.
   */
  fun invoke(
    p1: Long,
    p2: String,
    p3: String?,
    p4: Long?,
    p5: String?,
    p6: String?,
    p7: Long?,
    p8: String?,
    p9: String,
    p10: String?,
    p11: Long?,
    p12: Double?,
    p13: Long?,
    p14: String,
    p15: String,
    p16: Long?,
    p17: String?,
    p18: String,
    p19: Long,
    p20: String,
    p21: Long,
    p22: Long,
    p23: Long,
    p24: Long,
    p25: Long,
    p26: Double?,
    p27: Long?,
    p28: String?,
    p29: Long?,
    p30: String?,
    p31: String?,
    p32: String?,
    p33: String?,
    p34: Long?,
    p35: String?,
    p36: String,
    p37: Long?,
    p38: Long,
    p39: Long?,
    p40: Long?,
    p41: Long?,
    p42: Long,
    p43: Long,
    p44: Long,
    p45: Long,
    p46: String,
    p47: String?,
    p48: Long,
    p49: String?,
    p50: String?,
    p51: Long,
    p52: Long,
    p53: Long?,
    p54: Long,
    p55: String?,
    p56: String?,
  ): SelectDownloadedBooks = SelectDownloadedBooks(p1, p2, p3, p4, p5, p6, p7, p8, p9, p10, p11,
    p12, p13, p14, p15, p16, p17, p18, p19, p20, p21, p22, p23, p24, p25, p26, p27, p28, p29,
    p30, p31, p32, p33, p34, p35, p36, p37, p38, p39, p40, p41, p42, p43, p44, p45, p46, p47,
    p48, p49, p50, p51, p52, p53, p54, p55, p56)
}
