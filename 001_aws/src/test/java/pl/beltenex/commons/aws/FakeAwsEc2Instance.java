package pl.beltenex.commons.aws;

/**
 * An instance with fixed metadata, for tests that need known values.
 */
public enum FakeAwsEc2Instance implements AwsEc2Instance {
    INSTANCE;

    @Override
    public String getInstanceIp() {
        return "203.0.113.10";
    }

    @Override
    public String getAvailabilityZone() {
        return "us-east-1a";
    }

    @Override
    public String getInstanceId() {
        return "i-0123456789abcdef0";
    }
}
