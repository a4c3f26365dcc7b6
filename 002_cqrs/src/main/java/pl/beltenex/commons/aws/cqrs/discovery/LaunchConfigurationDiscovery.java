/*
 * Fetches one Auto Scaling launch configuration by name and turns it into an
 * AwsLaunchConfiguration. A single describe call is filtered to that name, and the first match, if
 * any, is mapped field by field. User data is Base64-decoded to UTF-8 text, monitoring is read
 * from the nested InstanceMonitoring object, and the creation timestamp becomes a local date-time.
 */
package pl.beltenex.commons.aws.cqrs.discovery;

import com.amazonaws.services.autoscaling.AmazonAutoScaling;
import com.amazonaws.services.autoscaling.model.DescribeLaunchConfigurationsRequest;
import com.amazonaws.services.autoscaling.model.InstanceMonitoring;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Base64;
import java.util.Optional;

import pl.beltenex.commons.aws.cqrs.model.ec2.AwsLaunchConfiguration;

public class LaunchConfigurationDiscovery
{
    /**
     * The encoding of launch configuration user data.
     */
    public static final Base64.Encoder ENCODER = Base64.getEncoder();

    /**
     * Client used for the single describe call; the class holds no other state.
     */
    private final AmazonAutoScaling amazonAutoScaling;

    public LaunchConfigurationDiscovery(AmazonAutoScaling amazonAutoScaling)
    {
        this.amazonAutoScaling = amazonAutoScaling;
    }

    public AwsLaunchConfiguration getLaunchConfiguration(String name)
    {
        // An empty result makes findFirst empty, so an unknown name returns null rather than
        // throwing. A missing InstanceMonitoring block counts as monitoring off. The creation time
        // uses ZoneId.systemDefault(), so the same configuration read on hosts in different zones
        // gives different LocalDateTime values and therefore unequal AwsLaunchConfiguration
        // objects.
        return amazonAutoScaling.describeLaunchConfigurations(new DescribeLaunchConfigurationsRequest()
                        .withLaunchConfigurationNames(name))
                .getLaunchConfigurations().stream()
                .findFirst()
                .map(configuration -> AwsLaunchConfiguration.builder()
                        .withName(configuration.getLaunchConfigurationName())
                        .withIamInstanceProfile(configuration.getIamInstanceProfile())
                        .withUserData(configuration.getUserData() == null ? null
                                : new String(Base64.getDecoder().decode(configuration.getUserData()),
                                        StandardCharsets.UTF_8))
                        .withInstanceMonitoring(Optional.ofNullable(configuration.getInstanceMonitoring())
                                .map(InstanceMonitoring::getEnabled)
                                .orElse(false))
                        .withCreationTime(LocalDateTime.ofInstant(configuration.getCreatedTime().toInstant(),
                                ZoneId.systemDefault()))
                        .build())
                .orElse(null);
    }
}
