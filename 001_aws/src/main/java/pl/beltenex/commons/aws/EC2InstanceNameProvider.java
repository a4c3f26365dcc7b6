/*
 * Looks up the Name tag of the current instance by asking EC2 for the tags whose resource-id
 * filter equals the id that AwsEc2Instance reports.
 */
package pl.beltenex.commons.aws;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.DescribeTagsRequest;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.TagDescription;

public class EC2InstanceNameProvider {
    private final AmazonEC2 amazonEC2;
    private final AwsEc2Instance awsEc2Instance;

    public EC2InstanceNameProvider(AmazonEC2 amazonEC2, AwsEc2Instance awsEc2Instance) {
        this.amazonEC2 = amazonEC2;
        this.awsEc2Instance = awsEc2Instance;
    }

    /**
     * The value of this instance's Name tag, or null when it has none.
     */
    public String getInstanceName() {
        DescribeTagsRequest request = new DescribeTagsRequest()
                .withFilters(new Filter().withName("resource-id").withValues(awsEc2Instance.getInstanceId()));
        // The key comparison ignores case, so "name" or "NAME" also matches; when several tags
        // match, the first one in the response wins.
        return amazonEC2.describeTags(request).getTags().stream()
                .filter(tag -> "Name".equalsIgnoreCase(tag.getKey()))
                .map(TagDescription::getValue)
                .findFirst()
                .orElse(null);
    }
}
