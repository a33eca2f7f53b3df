package zz.soft.game.xlcs;

public final class GameEngine {
    // Stored unit values are shifted by this random offset
    private static int valueOffset = (int) (Math.random() * 8999.0) + 1000;
    public static String statusText = "0";
    public static boolean enabled = true;
    public static float designHeight = 480.0F;
    public static int baseY = 0;
    public static int[][] unitData;
    public static int[] indices;
    public static int[] slots;
    public static int[] counts;
    public static int selection;
    public static boolean moving;
    private static int pathLength;
    private static int animSpeed;
    public static int selectMode;
    public static int activeUnit2;
    public static int nextMode;
    public static int activeUnit3;
    public static int flag;

    /**
     * Advances one unit by one step towards its waypoint (columns 17/18) and updates its walking
     * frame (column 8). Only unit 0 takes new waypoints from the path and passes its old ones back
     * through the line.
     */
    private static void updateStats(int unit) {
        clampCamera();
        boolean arrived = false;
        // Waypoint reached: snap the tile position
        if (unitData[unit][3] == unitData[unit][17] && unitData[unit][4] == unitData[unit][18]) {
            unitData[unit][5] = unitData[unit][3] / 100;
            unitData[unit][6] = unitData[unit][4] / 85;
            arrived = true;
        }

        if (arrived && unit == 0) {
            if (pathLength > 0) {
                // Followers take over the waypoint of the unit ahead of them
                for (int i = GameData.baseOffset - 1; i > 0; i--) {
                    unitData[i][17] = unitData[i - 1][17];
                    unitData[i][18] = unitData[i - 1][18];
                }

                // Path steps are taken from the end of the arrays towards index 0, so pathLength
                // is both the number of steps left and the next index plus one.
                int tileX = PathFinder.pathXs[pathLength - 1];
                int tileY = PathFinder.pathYs[pathLength - 1];
                unitData[unit][17] = tileCenterX(tileX);
                unitData[unit][18] = tileCenterY(tileY);
                pathLength--;
            } else {
                unitData[unit][17] = 0;
                unitData[unit][18] = 0;
            }
        }

        boolean movedX = false;
        boolean movedY = false;
        if (unitData[unit][17] > 0) {
            if (unitData[unit][3] < unitData[unit][17]) {
                unitData[unit][3] += animSpeed;
                // Clamping to the waypoint keeps the exact-equality arrival test above reachable
                // when animSpeed does not divide the distance. The step that lands on the waypoint
                // leaves the frame unchanged.
                if (unitData[unit][3] > unitData[unit][17]) {
                    unitData[unit][3] = unitData[unit][17];
                } else if (unitData[unit][8] >= 9 && unitData[unit][8] <= 12) {
                    ++unitData[unit][8];
                    if (unitData[unit][8] > 12) {
                        unitData[unit][8] = 9;
                    }
                } else {
                    unitData[unit][8] = 9;
                }

                movedX = true;
            } else if (unitData[unit][3] > unitData[unit][17]) {
                unitData[unit][3] -= animSpeed;
                if (unitData[unit][3] < unitData[unit][17]) {
                    unitData[unit][3] = unitData[unit][17];
                } else if (unitData[unit][8] >= 17 && unitData[unit][8] <= 20) {
                    ++unitData[unit][8];
                    if (unitData[unit][8] > 20) {
                        unitData[unit][8] = 17;
                    }
                } else {
                    unitData[unit][8] = 17;
                }

                movedX = true;
            }
        }

        if (unitData[unit][18] > 0) {
            if (unitData[unit][4] < unitData[unit][18]) {
                unitData[unit][4] += animSpeed;
                if (unitData[unit][4] > unitData[unit][18]) {
                    unitData[unit][4] = unitData[unit][18];
                } else if (!movedX) {
                    // Moving towards larger y cycles frames 13..16.
                    if (unitData[unit][8] >= 13 && unitData[unit][8] <= 16) {
                        ++unitData[unit][8];
                        if (unitData[unit][8] > 16) {
                            unitData[unit][8] = 13;
                        }
                    } else {
                        unitData[unit][8] = 13;
                    }
                }

                movedY = true;
            } else if (unitData[unit][4] > unitData[unit][18]) {
                unitData[unit][4] -= animSpeed;
                if (unitData[unit][4] < unitData[unit][18]) {
                    unitData[unit][4] = unitData[unit][18];
                } else if (!movedX) {
                    // Moving towards smaller y cycles frames 5..8.
                    if (unitData[unit][8] >= 5 && unitData[unit][8] <= 8) {
                        ++unitData[unit][8];
                        if (unitData[unit][8] > 8) {
                            unitData[unit][8] = 5;
                        }
                    } else {
                        unitData[unit][8] = 5;
                    }
                }

                movedY = true;
            }
        }

        // If a standing frame (4 or less) is already shown, this returns early, so the tile snap
        // and the clearing of moving below do not run.
        if (movedX || movedY || unitData[unit][8] <= 4) {
            return;
        }

        // Stopped: fall back to the standing frame of the walking direction
        if (unitData[unit][8] > 4 && unitData[unit][8] < 9) {
            unitData[unit][8] = 1;
        } else if (unitData[unit][8] > 8 && unitData[unit][8] < 13) {
            unitData[unit][8] = 2;
        } else if (unitData[unit][8] > 12 && unitData[unit][8] < 17) {
            unitData[unit][8] = 3;
        } else if (unitData[unit][8] > 16 && unitData[unit][8] < 21) {
            unitData[unit][8] = 4;
        }

        // Pixel position to tile: x is divided by 100 and y by 85, both truncating. For example, x
        // = 250 gives column 2.
        unitData[unit][5] = unitData[unit][3] / 100;
        unitData[unit][6] = unitData[unit][4] / 85;
        moving = false;
    }

    private static void performAttack(int unit) {
        int drop1 = unitData[unit][50];
        int drop2 = unitData[unit][51];
        int drop3 = unitData[unit][52];
        int chance1 = unitData[unit][53];
        int chance2 = unitData[unit][54];
        int chance3 = unitData[unit][55];
        // Each roll is 1..97. A drop needs roll < chance, so a chance of 1 or less never drops and
        // 98 or more always does. For example, chance 50 passes on rolls 1..49, which is 49 out of
        // 97.
        int roll1 = (int) (Math.random() * 97.0) + 1;
        int roll2 = (int) (Math.random() * 97.0) + 1;
        int roll3 = (int) (Math.random() * 97.0) + 1;
        // The reward slot is only set when addSkill reports success, so a drop it rejects shows no
        // reward.
        if (drop1 > 0 && roll1 < chance1 && addSkill(drop1)) {
            GameMessage.rewardIds[0] = drop1;
        }

        if (drop2 > 0 && roll2 < chance2 && addSkill(drop2)) {
            GameMessage.rewardIds[1] = drop2;
        }

        if (drop3 > 0 && roll3 < chance3 && addSkill(drop3)) {
            GameMessage.rewardIds[2] = drop3;
        }

        if (GameMessage.rewardIds[0] > 0 || GameMessage.rewardIds[1] > 0 || GameMessage.rewardIds[2] > 0) {
            GameMessage.messageText = TextTables.downloadMessages[22];
            GameMessage.messageMode = 4;
        }

        int hasScript = unitData[unit][56];
        int script = unitData[unit][57];
        // Column 56 equal to 1 queues the dialogue script whose index is in column 57. That index
        // must lie within dialogueScripts.
        if (hasScript == 1) {
            GameData.textLength = TextTables.dialogueScripts[script].length;
            GameData.targetIndex = script;
            GameData.queueHead = 0;
            GameData.pendingStage = 17;
        }

        selectUnit2(unit);
        GameData.scrollIndex = 11;
    }

    private static void selectUnit2(int unit) {
        selectMode = 1;
        activeUnit2 = unit;
        // Column 12 is stored with the offset, so this writes an encoded zero, not a raw 0.
        unitData[unit][12] = valueOffset + 0;
        unitData[unit][0] = 0;
        unitData[unit][33] = 0;
    }

    /**
     * Rebuilds a unit's six stats from its decoded level (column 9) and its group in column 7:
     * below 10, 10–19, 20–29, or exactly 73, 61 or 77, with everything else sharing one formula.
     * Skills are granted or upgraded only on an exact level, so a level that is skipped never
     * grants its skill. Calling this twice at the same level inserts a new skill twice.
     */
    private static void recalcStats(int unit) {
        // Out-of-range units are ignored silently. GameData.baseOffset is also the unit count used
        // by the follower loop in updateStats.
        if (unit < 0 || unit >= GameData.baseOffset) {
            return;
        }

        int level = unitData[unit][9] - valueOffset;
        int newSkill = 0;
        int hp;
        int mp;
        int attack;
        int defense;
        int magic;
        int speed;
        // For example, level 30 gives hp 320, attack 100, defense 31, speed 61, and magic and mp
        // equal to attack.
        if (unitData[unit][7] < 10) {
            hp = level * 10 + 20;
            attack = level * 3 + 10;
            defense = level * 1 + 1;
            speed = level * 2 + 1;
            if (level == 30) {
                newSkill = 2;
            } else if (level == 40) {
                newSkill = 24;
            } else if (level == 45) {
                newSkill = 21;
            } else if (level == 65) {
                newSkill = 25;
            } else if (level == 70) {
                newSkill = 22;
            } else if (level == 80) {
                newSkill = 16;
            }

            // Put the learned skill into the first free slot
            if (newSkill > 0) {
                // Skill slots are columns 34..41. When all eight are non-zero, the new skill is
                // dropped.
                if (unitData[unit][34] == 0) {
                    unitData[unit][34] = newSkill;
                } else if (unitData[unit][35] == 0) {
                    unitData[unit][35] = newSkill;
                } else if (unitData[unit][36] == 0) {
                    unitData[unit][36] = newSkill;
                } else if (unitData[unit][37] == 0) {
                    unitData[unit][37] = newSkill;
                } else if (unitData[unit][38] == 0) {
                    unitData[unit][38] = newSkill;
                } else if (unitData[unit][39] == 0) {
                    unitData[unit][39] = newSkill;
                } else if (unitData[unit][40] == 0) {
                    unitData[unit][40] = newSkill;
                } else if (unitData[unit][41] == 0) {
                    unitData[unit][41] = newSkill;
                }
            }

            // The group is rewritten to tier 1, 2 or 3 at levels below 50, 50–79, and 80 or more.
            // The value stays below 10, so the next call takes this branch again.
            if (level >= 80) {
                unitData[unit][7] = 3;
            } else if (level >= 50) {
                unitData[unit][7] = 2;
            } else {
                unitData[unit][7] = 1;
            }

            magic = attack;
            mp = attack;
        } else if (unitData[unit][7] >= 10 && unitData[unit][7] < 20) {
            hp = level * 5 + 10;
            mp = level * 10 + 20;
            attack = level * 1 + 1;
            speed = level * 3 + 10;
            magic = level * 2 + 1;
            // Upgrade an existing skill in place
            if (level == 30) {
                if (unitData[unit][34] == 17) {
                    unitData[unit][34] = 11;
                } else if (unitData[unit][35] == 17) {
                    unitData[unit][35] = 11;
                } else if (unitData[unit][36] == 17) {
                    unitData[unit][36] = 11;
                } else if (unitData[unit][37] == 17) {
                    unitData[unit][37] = 11;
                } else if (unitData[unit][38] == 17) {
                    unitData[unit][38] = 11;
                } else if (unitData[unit][39] == 17) {
                    unitData[unit][39] = 11;
                } else if (unitData[unit][40] == 17) {
                    unitData[unit][40] = 11;
                } else if (unitData[unit][41] == 17) {
                    unitData[unit][41] = 11;
                }
            } else if (level == 35) {
                if (unitData[unit][34] == 13) {
                    unitData[unit][34] = 3;
                } else if (unitData[unit][35] == 13) {
                    unitData[unit][35] = 3;
                } else if (unitData[unit][36] == 13) {
                    unitData[unit][36] = 3;
                } else if (unitData[unit][37] == 13) {
                    unitData[unit][37] = 3;
                } else if (unitData[unit][38] == 13) {
                    unitData[unit][38] = 3;
                } else if (unitData[unit][39] == 13) {
                    unitData[unit][39] = 3;
                } else if (unitData[unit][40] == 13) {
                    unitData[unit][40] = 3;
                } else if (unitData[unit][41] == 13) {
                    unitData[unit][41] = 3;
                }
            } else if (level == 40) {
                if (unitData[unit][34] == 14) {
                    unitData[unit][34] = 26;
                } else if (unitData[unit][35] == 14) {
                    unitData[unit][35] = 26;
                } else if (unitData[unit][36] == 14) {
                    unitData[unit][36] = 26;
                } else if (unitData[unit][37] == 14) {
                    unitData[unit][37] = 26;
                } else if (unitData[unit][38] == 14) {
                    unitData[unit][38] = 26;
                } else if (unitData[unit][39] == 14) {
                    unitData[unit][39] = 26;
                } else if (unitData[unit][40] == 14) {
                    unitData[unit][40] = 26;
                } else if (unitData[unit][41] == 14) {
                    unitData[unit][41] = 26;
                }
            } else if (level == 50) {
                if (unitData[unit][34] == 15) {
                    unitData[unit][34] = 8;
                } else if (unitData[unit][35] == 15) {
                    unitData[unit][35] = 8;
                } else if (unitData[unit][36] == 15) {
                    unitData[unit][36] = 8;
                } else if (unitData[unit][37] == 15) {
                    unitData[unit][37] = 8;
                } else if (unitData[unit][38] == 15) {
                    unitData[unit][38] = 8;
                } else if (unitData[unit][39] == 15) {
                    unitData[unit][39] = 8;
                } else if (unitData[unit][40] == 15) {
                    unitData[unit][40] = 8;
                } else if (unitData[unit][41] == 15) {
                    unitData[unit][41] = 8;
                }
            } else if (level == 60) {
                if (unitData[unit][34] == 11) {
                    unitData[unit][34] = 18;
                } else if (unitData[unit][35] == 11) {
                    unitData[unit][35] = 18;
                } else if (unitData[unit][36] == 11) {
                    unitData[unit][36] = 18;
                } else if (unitData[unit][37] == 11) {
                    unitData[unit][37] = 18;
                } else if (unitData[unit][38] == 11) {
                    unitData[unit][38] = 18;
                } else if (unitData[unit][39] == 11) {
                    unitData[unit][39] = 18;
                } else if (unitData[unit][40] == 11) {
                    unitData[unit][40] = 18;
                } else if (unitData[unit][41] == 11) {
                    unitData[unit][41] = 18;
                }
            } else if (level == 65) {
                if (unitData[unit][34] == 3) {
                    unitData[unit][34] = 5;
                } else if (unitData[unit][35] == 3) {
                    unitData[unit][35] = 5;
                } else if (unitData[unit][36] == 3) {
                    unitData[unit][36] = 5;
                } else if (unitData[unit][37] == 3) {
                    unitData[unit][37] = 5;
                } else if (unitData[unit][38] == 3) {
                    unitData[unit][38] = 5;
                } else if (unitData[unit][39] == 3) {
                    unitData[unit][39] = 5;
                } else if (unitData[unit][40] == 3) {
                    unitData[unit][40] = 5;
                } else if (unitData[unit][41] == 3) {
                    unitData[unit][41] = 5;
                }
            } else if (level == 70) {
                if (unitData[unit][34] == 8) {
                    unitData[unit][34] = 6;
                } else if (unitData[unit][35] == 8) {
                    unitData[unit][35] = 6;
                } else if (unitData[unit][36] == 8) {
                    unitData[unit][36] = 6;
                } else if (unitData[unit][37] == 8) {
                    unitData[unit][37] = 6;
                } else if (unitData[unit][38] == 8) {
                    unitData[unit][38] = 6;
                } else if (unitData[unit][39] == 8) {
                    unitData[unit][39] = 6;
                } else if (unitData[unit][40] == 8) {
                    unitData[unit][40] = 6;
                } else if (unitData[unit][41] == 8) {
                    unitData[unit][41] = 6;
                }
            } else if (level == 75) {
                if (unitData[unit][34] == 26) {
                    unitData[unit][34] = 7;
                } else if (unitData[unit][35] == 26) {
                    unitData[unit][35] = 7;
                } else if (unitData[unit][36] == 26) {
                    unitData[unit][36] = 7;
                } else if (unitData[unit][37] == 26) {
                    unitData[unit][37] = 7;
                } else if (unitData[unit][38] == 26) {
                    unitData[unit][38] = 7;
                } else if (unitData[unit][39] == 26) {
                    unitData[unit][39] = 7;
                } else if (unitData[unit][40] == 26) {
                    unitData[unit][40] = 7;
                } else if (unitData[unit][41] == 26) {
                    unitData[unit][41] = 7;
                }
            } else if (level == 80) {
                // Level 80 in this group adds a skill to the first free slot instead of upgrading
                // one.
                if (unitData[unit][34] == 0) {
                    unitData[unit][34] = 19;
                } else if (unitData[unit][35] == 0) {
                    unitData[unit][35] = 19;
                } else if (unitData[unit][36] == 0) {
                    unitData[unit][36] = 19;
                } else if (unitData[unit][37] == 0) {
                    unitData[unit][37] = 19;
                } else if (unitData[unit][38] == 0) {
                    unitData[unit][38] = 19;
                } else if (unitData[unit][39] == 0) {
                    unitData[unit][39] = 19;
                } else if (unitData[unit][40] == 0) {
                    unitData[unit][40] = 19;
                } else if (unitData[unit][41] == 0) {
                    unitData[unit][41] = 19;
                }
            }

            // Tiers 11/12/13 keep the value within 10–19 for later calls.
            if (level >= 80) {
                unitData[unit][7] = 13;
            } else if (level >= 50) {
                unitData[unit][7] = 12;
            } else {
                unitData[unit][7] = 11;
            }

            defense = speed;
        } else if (unitData[unit][7] >= 20 && unitData[unit][7] < 30) {
            hp = level * 7 + 15;
            attack = level * 3 + 5;
            speed = level * 2 + 5;
            if (level == 30) {
                newSkill = 30;
            } else if (level == 35) {
                if (unitData[unit][34] == 1) {
                    unitData[unit][34] = 4;
                } else if (unitData[unit][35] == 1) {
                    unitData[unit][35] = 4;
                } else if (unitData[unit][36] == 1) {
                    unitData[unit][36] = 4;
                } else if (unitData[unit][37] == 1) {
                    unitData[unit][37] = 4;
                } else if (unitData[unit][38] == 1) {
                    unitData[unit][38] = 4;
                } else if (unitData[unit][39] == 1) {
                    unitData[unit][39] = 4;
                } else if (unitData[unit][40] == 1) {
                    unitData[unit][40] = 4;
                } else if (unitData[unit][41] == 1) {
                    unitData[unit][41] = 4;
                }
            } else if (level == 38) {
                newSkill = 28;
            } else if (level == 40) {
                if (unitData[unit][34] == 31) {
                    unitData[unit][34] = 32;
                } else if (unitData[unit][35] == 31) {
                    unitData[unit][35] = 32;
                } else if (unitData[unit][36] == 31) {
                    unitData[unit][36] = 32;
                } else if (unitData[unit][37] == 31) {
                    unitData[unit][37] = 32;
                } else if (unitData[unit][38] == 31) {
                    unitData[unit][38] = 32;
                } else if (unitData[unit][39] == 31) {
                    unitData[unit][39] = 32;
                } else if (unitData[unit][40] == 31) {
                    unitData[unit][40] = 32;
                } else if (unitData[unit][41] == 31) {
                    unitData[unit][41] = 32;
                }
            } else if (level == 50) {
                newSkill = 12;
            } else if (level == 65) {
                if (unitData[unit][34] == 4) {
                    unitData[unit][34] = 9;
                } else if (unitData[unit][35] == 4) {
                    unitData[unit][35] = 9;
                } else if (unitData[unit][36] == 4) {
                    unitData[unit][36] = 9;
                } else if (unitData[unit][37] == 4) {
                    unitData[unit][37] = 9;
                } else if (unitData[unit][38] == 4) {
                    unitData[unit][38] = 9;
                } else if (unitData[unit][39] == 4) {
                    unitData[unit][39] = 9;
                } else if (unitData[unit][40] == 4) {
                    unitData[unit][40] = 9;
                } else if (unitData[unit][41] == 4) {
                    unitData[unit][41] = 9;
                }
            } else if (level == 75) {
                newSkill = 29;
            } else if (level == 80) {
                if (unitData[unit][34] == 32) {
                    unitData[unit][34] = 33;
                } else if (unitData[unit][35] == 32) {
                    unitData[unit][35] = 33;
                } else if (unitData[unit][36] == 32) {
                    unitData[unit][36] = 33;
                } else if (unitData[unit][37] == 32) {
                    unitData[unit][37] = 33;
                } else if (unitData[unit][38] == 32) {
                    unitData[unit][38] = 33;
                } else if (unitData[unit][39] == 32) {
                    unitData[unit][39] = 33;
                } else if (unitData[unit][40] == 32) {
                    unitData[unit][40] = 33;
                } else if (unitData[unit][41] == 32) {
                    unitData[unit][41] = 33;
                }
            }

            if (newSkill > 0) {
                if (unitData[unit][34] == 0) {
                    unitData[unit][34] = newSkill;
                } else if (unitData[unit][35] == 0) {
                    unitData[unit][35] = newSkill;
                } else if (unitData[unit][36] == 0) {
                    unitData[unit][36] = newSkill;
                } else if (unitData[unit][37] == 0) {
                    unitData[unit][37] = newSkill;
                } else if (unitData[unit][38] == 0) {
                    unitData[unit][38] = newSkill;
                } else if (unitData[unit][39] == 0) {
                    unitData[unit][39] = newSkill;
                } else if (unitData[unit][40] == 0) {
                    unitData[unit][40] = newSkill;
                } else if (unitData[unit][41] == 0) {
                    unitData[unit][41] = newSkill;
                }
            }

            // Tiers 21/22/23 keep the value within 20–29 for later calls.
            if (level >= 80) {
                unitData[unit][7] = 23;
            } else if (level >= 50) {
                unitData[unit][7] = 22;
            } else {
                unitData[unit][7] = 21;
            }

            magic = speed;
            mp = hp;
            defense = attack;
        } else if (unitData[unit][7] == 73) {
            mp = level * 10;
            attack = level * 3;
            magic = level * 2;
            hp = mp;
            defense = magic;
            speed = attack;
        } else if (unitData[unit][7] == 61) {
            mp = level * 10;
            speed = level * 3;
            attack = level * 2;
            hp = mp;
            defense = speed;
            magic = speed;
        } else if (unitData[unit][7] == 77) {
            mp = level * 10;
            defense = level * 3;
            speed = level * 2;
            attack = defense;
            hp = mp;
            magic = defense;
        } else {
            mp = level * 10;
            speed = level * 3;
            defense = speed;
            attack = speed;
            hp = mp;
            magic = speed;
        }

        // Caps are 999 for hp and mp and 300 for the rest. For example, level 99 in the first
        // group gives hp 1010, which is stored as 999.
        if (hp > 999) {
            hp = 999;
        }

        if (mp > 999) {
            mp = 999;
        }

        if (attack > 300) {
            attack = 300;
        }

        if (defense > 300) {
            defense = 300;
        }

        if (magic > 300) {
            magic = 300;
        }

        if (speed > 300) {
            speed = 300;
        }

        // Stats are stored with the offset added, like the level. Readers subtract valueOffset to
        // get the capped value.
        unitData[unit][21] = hp + valueOffset;
        unitData[unit][22] = mp + valueOffset;
        unitData[unit][23] = attack + valueOffset;
        unitData[unit][24] = defense + valueOffset;
        unitData[unit][25] = magic + valueOffset;
        unitData[unit][26] = speed + valueOffset;
    }

    private static void activateUnit2(int unit) {
        // Stats are rebuilt before the mode switch, so whatever reacts to nextMode 10 sees the
        // current values.
        recalcStats(unit);
        nextMode = 10;
        activeUnit3 = unit;
        flag = 1;
    }
}
