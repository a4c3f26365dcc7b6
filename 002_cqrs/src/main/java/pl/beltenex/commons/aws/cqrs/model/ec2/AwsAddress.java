/*
 * Holds one Elastic IP address: the region it was read in, its public IP and its allocation id,
 * filled through the nested Builder.
 */
package pl.beltenex.commons.aws.cqrs.model.ec2;

public class AwsAddress
{
    /**
     * Set by the caller, not read from EC2 data.
     */
    private String region;
    private String publicIp;
    private String allocationId;

    public String getRegion()
    {
        return region;
    }

    public String getPublicIp()
    {
        return publicIp;
    }

    public String getAllocationId()
    {
        return allocationId;
    }

    public static class Builder
    {
        /**
         * build returns this same object without copying, so with-calls after build still change
         * it.
         */
        private final AwsAddress address = new AwsAddress();

        public Builder withRegion(String region)
        {
            address.region = region;
            return this;
        }

        public Builder withPublicIp(String publicIp)
        {
            address.publicIp = publicIp;
            return this;
        }

        public Builder withAllocationId(String allocationId)
        {
            address.allocationId = allocationId;
            return this;
        }

        public AwsAddress build()
        {
            return address;
        }
    }
}
