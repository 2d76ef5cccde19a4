/*
 * Rebuilds NetworkModel entries from text and turns them back into text. parseNetworkModels splits
 * the input at each "NetworkModel" marker, pulls key='value' pairs out of each piece and sorts the
 * new list by timestamp. toString and toFormattedString write out at most the first 100 entries.
 */
package app.callerid;

import android.text.TextUtils;

import com.calldorado.android.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkModelList extends ArrayList<NetworkModel> {

    /**
     * Caps how many entries toString and toFormattedString write; later entries are left out.
     */
    private final  int maxItems = 100;
    private static final String logTag = "ka";

    public NetworkModelList(){

    }

    /**
     * Builds and returns a new list; the list it is called on is neither read nor changed.
     */
    public final NetworkModelList parseNetworkModels(String input) {

        NetworkModelList networkModelList = new NetworkModelList();


        if (input != null) {

            // Each piece after a marker holds one model's fields; text before the first marker, if
            // any, is parsed the same way.
            String[] totalNetworkModels = input.split("NetworkModel");

            DebugLog.debug(logTag, "totalNetworkModels= " + Arrays.toString(totalNetworkModels));


            for (int i = 0; i < totalNetworkModels.length; i++) {

                String networkModel_Str = totalNetworkModels[i];
                DebugLog.debug(logTag, "Networkmodel before= " + networkModel_Str);


                // Skips the empty piece that split yields when the input begins with
                // "NetworkModel".
                if (!TextUtils.isEmpty(networkModel_Str)) {

                    String id = extractValue("id", networkModel_Str);
                    DebugLog.debug(logTag, "id=" + id);

                    String callbackType = extractValue("callbackType", networkModel_Str);
                    DebugLog.debug(logTag, "callbackType=" + callbackType);

                    String networkInfo = extractValue("networkInfo", networkModel_Str);
                    DebugLog.debug(logTag, "networkInfo=" + networkInfo);

                    String additionalInfo = extractValue("additionalInfo", networkModel_Str);
                    DebugLog.debug(logTag, "additionalInfo=" + additionalInfo);

                    String timestampStr = extractValue("timestamp", networkModel_Str);
                    // A missing timestamp becomes 0, which sorts that entry ahead of any with a
                    // positive timestamp.
                    long timestamp = timestampStr == null? 0: Long.valueOf(timestampStr);
                    DebugLog.debug(logTag, "timestamp=" + timestamp);


                    // The literal text null, in any case, becomes a real null, so
                    // networkInfo='null' gives a null networkInfo.
                    NetworkModel networkModel = new NetworkModel(
                            id,
                            callbackType,
                            networkInfo.equalsIgnoreCase("null") ? null : networkInfo,
                            additionalInfo.equalsIgnoreCase("null") ? null : additionalInfo,
                            timestamp

                    );
                    DebugLog.debug(logTag, "Networkmodel after= " + networkModel.toString());

                    networkModelList.add(networkModel);
                }

            }


        }
        
        // Sorts by ascending timestamp; Collections.sort is stable, so entries with equal
        // timestamps keep their input order.
        Collections.sort(networkModelList, new Comparator() {
            @Override
            public int compare(final Object o1, final Object o2) {
                final NetworkModel p1 = (NetworkModel) o1;
                final NetworkModel p2 = (NetworkModel) o2;
                return p1.getTimestamp() > p2.getTimestamp() ? 1 : (p1.getTimestamp() < p2.getTimestamp() ? -1 : 0);
            }
        });
        

        return networkModelList;
    }


    private static String extractValue(String key, String input) {
        // The non-greedy group stops at the first quote, so id='7', timestamp='5' gives 7 for id;
        // a value that itself holds a quote is cut there.
        Pattern pattern = Pattern.compile(key + "='(.*?)'");
        Matcher matcher = pattern.matcher(input);
        if (matcher.find())
            return matcher.group(1);
        // Returns null when the key is not found in the piece.
        return null;
    }

    /**
     * @return The string forms of the first (at most 100) NetworkModels, concatenated.
     *
     * @see NetworkModel
     */
    @Override
    public String toString() {

        StringBuilder networkModelList_Str = new StringBuilder();

        for(int i = 0; i < maxItems; i ++){
            if(super.size() <= i){
                DebugLog.info(logTag, "Less than 100 items. Size is " + super.size());
                break;

            }
            networkModelList_Str.append(super.get(i).toString());
        }

        DebugLog.debug(logTag, "toStringed=" + networkModelList_Str.toString());
        return  networkModelList_Str.toString();
    }

    /**
     * @return The formatted forms of the first (at most 100) NetworkModels, each followed by an empty line.
     */

    public final String toFormattedString(){

        StringBuilder networkModelList_Str = new StringBuilder();
        for(int i = 0; i < maxItems; i ++){
            if(super.size() <= i){
                DebugLog.info(logTag, "Less than 100 items. Size is " + super.size());
                break;

            }
            networkModelList_Str.append(super.get(i).toFormattedString());
            // The two newlines leave a blank line between entries, and after the last one as well.
            networkModelList_Str.append("\n\n");
        }

        DebugLog.debug(logTag, "toFormattedString="+networkModelList_Str.toString());
        return networkModelList_Str.toString();
    }

}
