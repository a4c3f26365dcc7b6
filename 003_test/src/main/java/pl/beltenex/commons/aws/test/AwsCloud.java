// Part of the in-memory AWS stand-in that 003_test offers for tests.
package pl.beltenex.commons.aws.test;

import com.amazonaws.services.autoscaling.AmazonAutoScaling;
import com.amazonaws.services.cloudwatch.AmazonCloudWatch;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.elasticloadbalancingv2.AmazonElasticLoadBalancing;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.lambda.AWSLambda;
import com.amazonaws.services.s3.AmazonS3;

import java.util.HashMap;
import java.util.Map;

/**
 * One in-memory AWS account: regional state made on first use, global IAM and S3 state, and
 * clients over this state typed as the SDK interfaces. Regional clients need setRegion before
 * their first call.
 */
public class AwsCloud {

    private final Map<String, AwsRegion> regions = new HashMap<>();
    private final IamBuilder iam = new IamBuilder();
    private final S3Builder s3 = new S3Builder();

    public AwsRegion getRegion(String name) {
        return regions.computeIfAbsent(name, regionName -> new AwsRegion());
    }

    public IamBuilder iam() {
        return iam;
    }

    public S3Builder s3() {
        return s3;
    }

    public AmazonAutoScaling autoScalingClient() {
        return new AmazonAutoScalingStub(this);
    }

    public AmazonEC2 ec2Client() {
        return new AmazonEC2Stub(this);
    }

    public AmazonIdentityManagement iamClient() {
        return new AmazonIdentityManagementStub(this);
    }

    public AmazonS3 s3Client() {
        return new AmazonS3Stub(this);
    }

    public AmazonCloudWatch cloudWatchClient() {
        return new AmazonCloudWatchStub(this);
    }

    public AWSLambda lambdaClient() {
        return new AmazonLambdaStub(this);
    }

    public AmazonElasticLoadBalancing applicationLoadBalancingClient() {
        return new ApplicationLoadBalancingStub(this);
    }
}
