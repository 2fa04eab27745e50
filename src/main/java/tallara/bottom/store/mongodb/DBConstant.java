package tallara.bottom.store.mongodb;

import tallara.bottom.config.GGConfigurer;

/**
 * <p>mongoDB常量表</p>
 *
 */
public class DBConstant {

    public static final boolean ADD_TMSTAMP = GGConfigurer.getBoolean("ggmongodb._tm", true);
    public static final String TMSTAMP_FIELD = "_tm";
}
