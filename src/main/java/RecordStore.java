/**
 * The game's records in the phone's record store of the given name. Nothing here throws: a
 * record that can't be read is null, and a failed write is dropped.
 */
public class RecordStore {
    private String name;

    public RecordStore(String name) {
        this.name = name;
    }

    public byte[] readRecord(int id) {
        try {
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(name, false);
            try {
                return store.getRecord(id);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Creates the store and the record as needed.
     */
    public void writeRecord(int id, byte[] data) {
        try {
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(name, true);
            try {
                if (store.getNextRecordID() == id) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(id, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
