/*
 * Immutable listener of a load balancer: protocol, the port the balancer accepts on, the instance
 * port and an optional certificate id.
 */
package pl.beltenex.commons.aws.cqrs.model.ec2;

public class AwsLoadBalancerListener {

    private final String protocol;
    private final int loadBalancerPort;
    private final int instancePort;
    /**
     * No check ties it to the protocol; it may be null.
     */
    private final String sslCertificateId;

    public AwsLoadBalancerListener(String protocol, int loadBalancerPort, int instancePort, String sslCertificateId) {
        this.protocol = protocol;
        this.loadBalancerPort = loadBalancerPort;
        this.instancePort = instancePort;
        this.sslCertificateId = sslCertificateId;
    }

    public String getProtocol() {
        return protocol;
    }

    public int getLoadBalancerPort() {
        return loadBalancerPort;
    }

    public int getInstancePort() {
        return instancePort;
    }

    public String getSslCertificateId() {
        return sslCertificateId;
    }
}
