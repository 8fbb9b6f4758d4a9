/**
 * The texts of the in-game dialogs and of the story screens. '|' starts a new line.
 */
public final class StageTexts {

   // Dialog ids as openDialog uses them.
   public static final String[] introTexts = {
         // 0: stage 0 intro
         "总部：佩恩，敌人就在北方，前进！",
         // 1-4: stage 0 on the way
         "总部：右边有补给点，去清除守卫。",
         "佩恩：守卫越来越多了，我得小心。",
         "总部：当心，左侧有敌人埋伏！",
         "总部：干得好！前方就是敌人前哨。",
         // 5, 6, 7: intros of stages 1, 2, 3
         "总部：攻下前哨，消灭所有守卫。",
         "总部：敌人躲进了小镇，赶走他们！",
         "总部：营地里有个机场，去找到它。",
         // 8: after the aircraft message
         "总部：试飞一下，上下左右四个方向键各按一次。",
         // 9: the flight check passed
         "佩恩：一切正常，起飞！",
         // 10, 11: intros of stages 5, 6
         "总部：敌人的首领逃跑了，追上他！",
         "总部：首领逃进了丛林，小心埋伏。",
         // 12, 13: end of stages 6, 7
         "佩恩：丛林的敌人清除了，前进！",
         "总部：目标就在前方，准备突击！",
         // 14: end of stage 8
         "佩恩：老巢被摧毁了，任务完成！"};

   // Story screens after stages 0, 4 and 8.
   public static final String[] endingTexts = {
         "佩恩突破了敌人的第一道防线。|情报显示，恐怖分子的前哨就在前方，更艰苦的战斗即将开始。",
         "佩恩驾驶飞行器穿越了海峡，降落在敌人的领地上。|恐怖分子的首领仍在逃，佩恩决定继续追踪。",
         "恐怖分子的老巢被彻底摧毁，首领也落入法网。|佩恩完成了任务，平安返回了总部。"};
}
