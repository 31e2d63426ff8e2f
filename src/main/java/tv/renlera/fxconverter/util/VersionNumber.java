/*
 * Wraps a dotted numeric version string and orders versions part by part as integers, with missing
 * parts counting as zero. Null or malformed strings become "0". equals and hashCode follow
 * compareTo, so "1.2" and "1.2.0" act as one key in hash collections.
 */
package tv.renlera.fxconverter.util;

public class VersionNumber implements Comparable<VersionNumber> {

    private String version;

    public final String getVersion() {
        return this.version;
    }


    public VersionNumber(String version) {
        // "1.2.3" is kept, while "1.2-beta", "" and "v1" all become "0".
        if ( (version == null) || !version.matches("[0-9]+(\\.[0-9]+)*") )
            this.version = "0";
        else
            this.version = version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        // An exact class match is required, so subclass instances never compare equal here.
        if (VersionNumber.class != (o.getClass())) return false;
        VersionNumber other = (VersionNumber) o;
        return this.compareTo(other) == 0;
    }

    /**
     * Hashes the version without leading zeros in its parts and without trailing zero parts, so
     * versions that equals finds equal, such as "1.2" and "1.02.0", hash alike.
     */
    @Override
    public int hashCode() {
        return version.replaceAll("(^|\\.)0+(?=[0-9])", "$1").replaceAll("(\\.0)+$", "").hashCode();
    }

    @Override
    public int compareTo(VersionNumber that) {
        // null sorts below every version.
        if(that == null)
            return 1;

        String[] thisParts  = this.getVersion().split("\\.");
        String[] thatParts  = that.getVersion().split("\\.");

        // "1.10" against "1.9.5": 1 equals 1, then 10 > 9 gives 1. "2.0" against "2": the missing
        // part counts as 0 and the result is 0.
        int length  = Math.max(thisParts.length, thatParts.length);
        for(int i   = 0; i < length; i++){
            // A part too large for an int makes parseInt throw NumberFormatException, since the
            // constructor accepts digit runs of any length.
            int thisPart    = i < thisParts.length ?
                    Integer.parseInt(thisParts[i]) : 0;
            int thatPart    = i < thatParts.length ?
                    Integer.parseInt(thatParts[i]) : 0;

            if(thisPart < thatPart)
                return -1;

            if(thisPart > thatPart)
                return 1;
        }
        return 0;
    }
}
