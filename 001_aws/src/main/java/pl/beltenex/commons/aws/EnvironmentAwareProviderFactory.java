package pl.beltenex.commons.aws;

/**
 * On Amazon the given provider is used as is; elsewhere a provider with a fixed placeholder answer.
 */
public final class EnvironmentAwareProviderFactory {
    private EnvironmentAwareProviderFactory() {
    }

    public static ZoneProvider create(ZoneProvider provider, boolean onAmazon) {
        return onAmazon ? provider : () -> "unknown-zone";
    }

    public static RegionProvider create(RegionProvider provider, boolean onAmazon) {
        return onAmazon ? provider : () -> "unknown-region";
    }

    public static IpProvider create(IpProvider provider, boolean onAmazon) {
        return onAmazon ? provider : () -> "127.0.0.1";
    }

    public static IdProvider create(IdProvider provider, boolean onAmazon) {
        return onAmazon ? provider : () -> "unknown_box";
    }
}
