/*
 * Callbacks for loading achievement states, receiving the loaded data, and incrementing an
 * achievement.
 */
package pl.com.valrerio.ashley.achievements;

public interface AchievementsListener
{
    public void loadAchievements();

    public void onAchievementLoaded(AchievementData[] achievements);

    public void incrementAchievement(AchievementHandler.Achievement achievement, int numSteps);
}
