/*
 * Value object for one launch configuration, filled through a nested Builder and compared by all
 * five fields. LaunchConfigurationDiscovery produces it from the Auto Scaling API with user data
 * already decoded to text and creation time as a local date-time.
 */
package pl.beltenex.commons.aws.cqrs.model.ec2;

import java.time.LocalDateTime;
import java.util.Objects;

public class AwsLaunchConfiguration
{
    private String name;
    private String iamInstanceProfile;
    /**
     * Plain decoded text, not Base64; null when the configuration has none.
     */
    private String userData;
    /**
     * Primitive, so an unset flag reads false.
     */
    private boolean instanceMonitoring;
    /**
     * Local date-time without a zone; the same instant read under different default zones compares
     * unequal.
     */
    private LocalDateTime creationTime;

    public static Builder builder()
    {
        return new Builder();
    }

    public String getName()
    {
        return name;
    }

    public String getIamInstanceProfile()
    {
        return iamInstanceProfile;
    }

    public String getUserData()
    {
        return userData;
    }

    public boolean isInstanceMonitoring()
    {
        return instanceMonitoring;
    }

    public LocalDateTime getCreationTime()
    {
        return creationTime;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        // getClass rather than instanceof, so a subclass instance never equals a plain one.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AwsLaunchConfiguration that = (AwsLaunchConfiguration) o;
        return instanceMonitoring == that.instanceMonitoring && Objects.equals(name, that.name)
                && Objects.equals(iamInstanceProfile, that.iamInstanceProfile)
                && Objects.equals(userData, that.userData) && Objects.equals(creationTime, that.creationTime);
    }

    @Override
    public int hashCode()
    {
        // Same five fields as equals, keeping hash and equality consistent.
        return Objects.hash(name, iamInstanceProfile, userData, instanceMonitoring, creationTime);
    }

    public static class Builder
    {
        /**
         * build hands out this object itself; later with-calls on the same builder change it.
         */
        private final AwsLaunchConfiguration configuration = new AwsLaunchConfiguration();

        public Builder withName(String name)
        {
            configuration.name = name;
            return this;
        }

        public Builder withIamInstanceProfile(String iamInstanceProfile)
        {
            configuration.iamInstanceProfile = iamInstanceProfile;
            return this;
        }

        public Builder withUserData(String userData)
        {
            configuration.userData = userData;
            return this;
        }

        public Builder withInstanceMonitoring(boolean instanceMonitoring)
        {
            configuration.instanceMonitoring = instanceMonitoring;
            return this;
        }

        public Builder withCreationTime(LocalDateTime creationTime)
        {
            configuration.creationTime = creationTime;
            return this;
        }

        public AwsLaunchConfiguration build()
        {
            return configuration;
        }
    }
}
