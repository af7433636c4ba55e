// Stand-in for the platform's class BaseDataCheckRefrenceResult: whether a base-data record is referenced, and by which entity, table and column.
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {

    private RefenceKey refenceKey;

    public boolean isRefence() {
        return refenceKey != null;
    }

    /** The first reference found, or null when the record is not referenced. */
    public RefenceKey getRefenceKey() {
        return refenceKey;
    }

    void setRefenceKey(RefenceKey refenceKey) {
        this.refenceKey = refenceKey;
    }

    /** Where a reference is stored: the referencing entity, its table and the column holding the id. */
    public static class RefenceKey {

        private final String refEntityKey;

        private final String refTable;

        private final String refCol;

        RefenceKey(String refEntityKey, String refTable, String refCol) {
            this.refEntityKey = refEntityKey;
            this.refTable = refTable;
            this.refCol = refCol;
        }

        public String getRefEntityKey() {
            return refEntityKey;
        }

        public String getRefTable() {
            return refTable;
        }

        public String getRefCol() {
            return refCol;
        }
    }
}
