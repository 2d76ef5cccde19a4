package com.calldorado.data;

import android.content.Context;

import com.calldorado.android.blocking.BlockDbHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * The blocked single numbers (number to name) of the BlockDbHandler store, as the overlay's block
 * action reads and writes them. The map is loaded once per instance and saveNumbers stores its
 * entries back into the same store.
 */
public class BlockedNumbers {

    private final Context context;
    private Map<String, String> numbers;

    public BlockedNumbers(Context context) {
        this.context = context;
    }

    public Map<String, String> getNumbers() {
        // Read once per instance; later changes to the store are not seen through this map.
        if (numbers == null) {
            numbers = new HashMap<>();
            for (BlockDbHandler.BlockedNumber entry : new BlockDbHandler(context).getBlockedNumbers()) {
                // Prefix entries are left out of the map.
                if (!entry.prefix) {
                    // If the store holds a number twice, the name read last is kept.
                    numbers.put(entry.number, entry.name);
                }
            }
        }
        return numbers;
    }

    public void saveNumbers(Map<String, String> numbers) {
        BlockDbHandler db = new BlockDbHandler(context);
        for (Map.Entry<String, String> entry : numbers.entrySet()) {
            // Only adds: numbers missing from the map stay in the store.
            db.addNumber(entry.getKey(), entry.getValue());
        }
    }
}
