package jp.dranorel.smartlock.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;

/** DoorInfo and DoorKeyInfo as CloudUtility and SmartLockListActivity read the cloud's JSON. */
public class DoorDataTest {
    private final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    @Test
    public void doorInfoReadsServerKeys() {
        DoorInfo door = gson.fromJson("{\"DoorNo\":\"000123\",\"DateFrom\":\"2024/01/01\",\"DateTo\":\"\","
                + "\"SetFloor\":\"1F\",\"SetPlace\":\"Main entrance\"}", DoorInfo.class);
        assertEquals("000123", door.getDoorNo());
        assertEquals("2024/01/01", door.getDateFrom());
        assertEquals("", door.getDateTo());
        assertEquals("1F", door.getFloor());
        assertEquals("Main entrance", door.getPlaceName());
        assertNull(door.getMemo());
    }

    @Test
    public void doorKeyInfoReadsDoorKey() {
        assertEquals("12345678", gson.fromJson("{\"RetValue\":\"0\",\"DoorKey\":\"12345678\"}", DoorKeyInfo.class).getKey());
        assertNull(gson.fromJson("{\"RetValue\":\"0\"}", DoorKeyInfo.class).getKey());
    }
}
