/*
 * Holds a parcelable snapshot of trimmer state: video path, window-relative start and end, scroll
 * offset, frame position and creation time. Equality and hash use only the path. Ordering uses
 * only the creation time, newest first. writeToParcel and DraftCreator must read and write the
 * fields in the same order.
 */
package tv.renlera.fxconverter.trimmer.data

import android.os.Parcel
import android.os.Parcelable

class TrimmerDraft(private val path: String,
                   private val rawStartMillis: Long,
                   private val rawEndMillis: Long,
                   private val offsetMillis: Long,
                   private val framePosition: Int = 0,
                   private val frameOffset: Int = 0,
                   private val createdTime: Long = System.currentTimeMillis())
  : Parcelable, Comparable<TrimmerDraft> {

  /**
   * Newer drafts sort first: a draft created at 2000 against one at 1000 returns -1.
   */
  override fun compareTo(other: TrimmerDraft): Int {
    return if (this === other || createdTime == other.createdTime) {
      0
    } else if (createdTime < other.createdTime) {
      1
    } else {
      -1
    }
  }

  /**
   * Two drafts of the same video with different ranges are equal. The exact class check rejects
   * subclasses.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    }
    if (other?.javaClass != TrimmerDraft::class.java) {
      return false
    }
    val draft = other as TrimmerDraft
    return this.path == draft.path
  }

  override fun hashCode(): Int {
    return path.hashCode()
  }

  override fun describeContents(): Int {
    return 0
  }

  /**
   * The field order here must match the constructor argument order in createFromParcel.
   */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(path)
    dest.writeLong(rawStartMillis)
    dest.writeLong(rawEndMillis)
    dest.writeLong(offsetMillis)
    dest.writeInt(framePosition)
    dest.writeInt(frameOffset)
    dest.writeLong(createdTime)
  }

  override fun toString(): String {
    return "TrimmerDraft(" +
            "path=" + path + ", " +
            "rawStartMillis=" + rawStartMillis + ", " +
            "rawEndMillis=" + rawEndMillis + ", " +
            "offsetMillis=" + offsetMillis + ", " +
            "framePosition=" + framePosition + ", " +
            "frameOffset=" + frameOffset + ", " +
            "createdTime=" + createdTime +
            ")"
  }

  class DraftCreator : Parcelable.Creator<TrimmerDraft> {
    override fun createFromParcel(source: Parcel): TrimmerDraft {
      return TrimmerDraft(source.readString(), source.readLong(), source.readLong(),
        source.readLong(), source.readInt(), source.readInt(), source.readLong())
    }

    override fun newArray(size: Int): Array<TrimmerDraft?> {
      return arrayOfNulls(size)
    }
  }

  companion object {

    @JvmField
    val CREATOR: Parcelable.Creator<TrimmerDraft> = DraftCreator()
  }
}
