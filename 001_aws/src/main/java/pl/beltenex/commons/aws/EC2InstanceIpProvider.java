/*
 * Supplies the instance IP taken from an AwsEc2Instance, passing it through IpAddressValidator and
 * turning any text that is not an IPv4 or IPv6 address into an IpResolutionException.
 */
package pl.beltenex.commons.aws;

public class EC2InstanceIpProvider implements IpProvider {
    private final AwsEc2Instance awsEc2Instance;
    private final IpAddressValidator validator = new IpAddressValidator();

    public EC2InstanceIpProvider(AwsEc2Instance awsEc2Instance) {
        this.awsEc2Instance = awsEc2Instance;
    }

    @Override
    public String getIp() throws IpResolutionException {
        String ip = awsEc2Instance.getInstanceIp();
        // A malformed value is rejected here, so callers of getIp only ever receive address text.
        if (!validator.isValid(ip)) {
            throw new IpResolutionException("Invalid instance IP address: " + ip);
        }
        return ip;
    }
}
