/*
 * Maps the device's Build.MODEL to a channel name. Each IChannel implementation holds a fixed list
 * of model strings and is asked whether it contains the model. getChannel consults only two of the
 * five classes, in a fixed order, and returns the first match's simple class name or null.
 */
package ai.nreal.nebula.util;

import android.os.Build;

import java.util.Arrays;
import java.util.List;

public class ModelIdentifier {
    /**
     * A channel has a name and an exact, case-sensitive membership test on a model string.
     */
    interface IChannel {
        String getChannelName();
        boolean matchModels(String model);
    }

    static class KDDI implements IChannel {
        private List<String> models = Arrays.asList("SCG06","SOG02");

        @Override
        public String getChannelName() {
            // The channel name is the class's simple name, so renaming a class changes the string
            // returned to callers.
            return this.getClass().getSimpleName();
        }

        @Override
        public boolean matchModels(String model) {
            return models.contains(model);
        }
    }
    static class ORANGE implements IChannel {
        private List<String> models = Arrays.asList("PDEM30");

        @Override
        public String getChannelName() {
            return this.getClass().getSimpleName();
        }

        @Override
        public boolean matchModels(String model) {
            return models.contains(model);
        }
    }
    static class VODAFONE implements IChannel {
        /**
         * PDEM30 also appears in the list above, so for that model the class asked first would
         * win.
         */
        private List<String> models = Arrays.asList("PDEM30","SM-F916N");

        @Override
        public String getChannelName() {
            return this.getClass().getSimpleName();
        }

        @Override
        public boolean matchModels(String model) {
            return models.contains(model);
        }
    }

    static class DT implements IChannel {
        private List<String> models = Arrays.asList("HD1900","IN2010","IN2020");

        @Override
        public String getChannelName() {
            return this.getClass().getSimpleName();
        }

        @Override
        public boolean matchModels(String model) {
            return models.contains(model);
        }
    }

    static class LGU implements IChannel {
        /**
         * SM-F916N also appears in an earlier list; getChannel checks this class first, so that
         * model resolves to this class's name.
         */
        private List<String> models = Arrays.asList("SM-N981N","SM-N986N","SM-F916N","LM-V500N","LM-V510N","LM-G900N","LM-F100N");

        @Override
        public String getChannelName() {
            return this.getClass().getSimpleName();
        }

        @Override
        public boolean matchModels(String model) {
            return models.contains(model);
        }
    }

    /**
     * Creates fresh instances on each call and checks the class built below before the next one. A
     * model in neither list, including one that appears only in the other three classes, gives
     * null.
     */
    public static String getChannel(){
        String model = Build.MODEL;
        //内置机型渠道
        IChannel channel = new LGU();
        if(channel.matchModels(model)){
            return channel.getChannelName();
        }
        channel = new KDDI();
        if(channel.matchModels(model)){
            return channel.getChannelName();
        }
        return null;
    }
}
