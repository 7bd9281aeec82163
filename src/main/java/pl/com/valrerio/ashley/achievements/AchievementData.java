/*
 * Plain holder for one achievement's loaded ID and unlocked flag.
 */
package pl.com.valrerio.ashley.achievements;

public class AchievementData
{
    public String id;

    public boolean unlocked;
}
