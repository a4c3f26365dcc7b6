/*
 * Stands in for the Lambda client: updateFunctionCode stores the request's zip bytes under the
 * function name in the function map of the region picked by setRegion, replacing any earlier code.
 * setRegion must be called first, since the region field starts null and the lookup reads its
 * name. publishVersion keeps no state and echoes the function name as the ARN.
 */
package pl.beltenex.commons.aws.test;

import com.amazonaws.regions.Region;
import com.amazonaws.services.lambda.AbstractAWSLambda;
import com.amazonaws.services.lambda.model.PublishVersionRequest;
import com.amazonaws.services.lambda.model.PublishVersionResult;
import com.amazonaws.services.lambda.model.UpdateFunctionCodeRequest;
import com.amazonaws.services.lambda.model.UpdateFunctionCodeResult;

public class AmazonLambdaStub extends AbstractAWSLambda {

    private final AwsCloud awsCloud;
    private Region region;

    public AmazonLambdaStub(AwsCloud awsCloud) {
        this.awsCloud = awsCloud;
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    public UpdateFunctionCodeResult updateFunctionCode(UpdateFunctionCodeRequest request) {
        LambdaBuilder lambda = awsCloud.getRegion(this.region.getName()).lambda();

        lambda.state().functions.put(request.getFunctionName(), request.getZipFile());

        return new UpdateFunctionCodeResult().withFunctionName(request.getFunctionName());
    }

    public PublishVersionResult publishVersion(PublishVersionRequest request) {
        return new PublishVersionResult().withFunctionArn(request.getFunctionName());
    }
}
