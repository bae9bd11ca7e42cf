/*
 * Holds the fixed display strings for a keypad-driven tile-placement game: menus, option labels,
 * score headers, help, turn messages, tutorial steps, input hints and credits. All of them are
 * constants declared on one interface, so any class can read them by index without an instance.
 * Most menu arrays put a title at index 0 and the choices after it, so code that reads them
 * depends on each entry keeping its position.
 */
package unnamed;

public interface GameText {
	/**
	 * Index n holds the characters reachable from digit key n, with the digit itself last, so
	 * "ABCabc2" cycles through six letters before reaching 2; keys 0 and 1 yield only their digit.
	 */
	static final String[] keypadLetters = {"0", "1", "ABCabc2", "DEFdef3", "GHIghi4", 
			"JKLjkl5", "MNOmno6", "PQRSpqrs7", "TUVtuv8", "WXYZwxyz9"};
	/**
	 * Index 0 is the group title and indices 1 to 3 are the choices, so a selection index of 1
	 * maps to "Regular"; the next three arrays follow the same layout.
	 */
	static final String[] gameTypeOneLabels = {"Game Type - 1", "Regular", "Timed", "Tutorial"};
	static final String[] gameTypeTwoLabels = {"Game Type - 2", "Quick Play", "vs. AI", "2 Players"};
	static final String[] gameTypeThreeLabels = {"Game Type - 3", "Single Play", "Tournament"};
	static final String[] difficultyLabels = {"Game Difficulty", "Easy", "Medium", "Hard"};
	/**
	 * The empty strings at indices 0 and 2 hold places so that "Sounds" stays at 1 and "On" and
	 * "Off" stay at 3 and 4.
	 */
	static final String[] optionsMenuItems = {"", "Sounds", "", "On", "Off", "View Scores", "Clear Scores", "Exit"};
	/**
	 * The first two entries name game modes, the next three name difficulty levels, and the last
	 * three are table headings.
	 */
	static final String[] scoreHeaders = {"Regular", "Timed", "EASY", "MEDIUM", "HARD", "HIGH SCORES", "NAME", "SCORE"};
	/**
	 * Headings sit at even indices and each body follows its heading at the next odd index; every
	 * body ends with the " # " marker, and the controls body also splits its lines with "| ".
	 */
	static final String[] helpTexts = {"HELP",
			"The objective of the game is to place as many pieces as possible. There are three difficulty " +
			"levels for both the regular and timed games. Win in Single Play vs. AI mode to set your own high scores. " +
			"Quick Play mode randomizes all the game settings to immediately start a game or play against a friend " +
			"in 2-player mode. Challenge yourself to defeat the game AI in a series of matches in Tournament vs. AI mode. " +
			"High scores are only achieved in regular or timed Single Play vs. AI games. " +
			"For instructions see the Tutorial in the Play Menu. # ", 
			"CONTROLS", 
			"Press 2, 4, 6, 8 to select and position pieces on the game board.| " +
			"Press 5 to place a piece.| " +
			"Press 7 to rotate a piece.| " +
			"Press 9 to invert a piece.| " +
			"Press 0 to return a piece and select another.| " +
			"Press 3 to view remaining opponent pieces.| " +
			"Press the Left Soft Key to access the in-game menu. # ", 
			"SCORING", 
			"Each game piece counts as 1 point per game board square used. " +
			"Point multipliers are applied based on level of difficulty, as well as additional "
			+ "multipliers for a timed game. " + "15 bonus points are awarded if all of the pieces are used, " +
			"and another 5 bonus points if the last piece placed is the 1-square "
			+ "game piece. # "
			};
	/**
	 * The leading and trailing spaces let these pieces be joined to a player name, so " has no
	 * moves left." reads correctly right after the name.
	 */
	static final String[] turnMessages = {" Turn ", "Cannot place there.", " has no moves left.", "Match Finished."};
	/**
	 * A one-element array whose text ends with the same " # " marker as the bodies in helpTexts.
	 */
	static final String[] tournamentHelpText = {"A tournament is three consecutive matches against the game AI using " +
			"the settings the player selects. " +
			"The combined score from all three matches determines the tournament winner. # "};
	/**
	 * Entries are read by step number, and the empty strings are steps with no text. Removing or
	 * inserting an entry shifts every later step, so a change must keep the count and order.
	 */
	static final String[] tutorialSteps = {
			"Welcome to the Blokus To Go Tutorial. Press [5] to close text boxes and begin the tutorial.",
			"To exit the tutorial at any time, press the Left Soft Key and select the Quit command within the Menu.",
			"[2],[4],[6],[8] are used to select and position pieces on the game board.",
			"Now select this piece and place it on the starting point marked on the game board. " +
			"Press the [5] button to place pieces.",
			"",
			"Players take turns placing as many pieces possible. Select this piece.",
			"",
			"Some pieces have various positions which can be used. Select this piece.",
			"You can also change piece positions at the game board. Press [7] to rotate clockwise and [9] to invert. Place this piece.",
			"Now select this piece and position it where indicated on the board.",
			"",
			"",
			"",
			"You can opt to change a piece by pressing [0] to return to the piece selector.",
			"",
			"Select this piece and position it where indicated on the board.",
			"",
			"Each new piece must touch at least one other piece of the same color, but only at the corners.",
			"Pieces of the same color cannot be in contact along an edge.",
			"There are no restrictions on how different colored pieces may touch each other.",
			"The goal is for players to fit as many of their pieces on the board as possible.",
			"Be tactical - block your opponent while expanding your own territory.",
			"When a player can no longer place any remaining pieces or when time runs out in Timed games, that player turn is forfeited.",
			"The game ends when both players are blocked from placing any more pieces.",
			"Play against the game AI to set your own high scores or play against a friend.",
			"Bonus points are awarded for placing all pieces and if the last piece played is the smallest piece.",
			"Press the Left Soft Key to access the game Menu where, in addition to various in-game commands, " +
			"the game Options and Help are available.",
			"You are now ready to play your own game of Blokus To Go. Select the Quit command to return to the main menu.",
			};
	/**
	 * Each label shows the keypad digit that does the same action, matching the keys listed in the
	 * controls help.
	 */
	static final String[] inGameMenuItems = {"Place Piece (5)", "Rotate (7)", "Flip (9)", "Return Piece (0)", 
			"View Opponent Pieces (3)", "Options", "Help", "Quit"};
	/**
	 * The keys named here are the ones used for text entry, where the digit keys cycle through
	 * keypadLetters.
	 */
	static final String[] inputHintTexts = {"* - Delete Character", "# - Next Character", "0-9 Character Input"};
	/**
	 * Each inner array is one group whose first string is its heading; empty strings act as blank
	 * lines.
	 */
	static final String[][] creditsLines = {{"Blokus To Go", "^ 2006 ", "Northwind Games, Inc.", "Blokus of Tilecraft, Inc.", "", "Created with permission of", "Brightway Toys, Inc.", "", 
		"All Rights Reserved."},
		{"Northwind Games", "QA", "Alex Carter", "Jordan Lee", "", "Producer", "Morgan Hale"},
		{"Thanks", "Casey Brooks", "Riley Stone", "Taylor Reed", "Jamie Park", "", "Northwind Games, Inc.", "www.publisher.example"},
		{"Studio Harbor", "Programmers", "Dana Moreno", "Sam Ortega", "Chris Navarro", "", "Lead QA", "Pat "
		+ "Reyes"},
		{"Artists", "Leo Santos, Jr.", "Robin Vale", "", "Producer", "Drew Marin", "", "Studio Harbor Inc.", 
		"www.studio.example"},
		{"^ Northwind Games", "www.publisher.example", "support@publisher.example", "", "^ Tilecraft 2000.", "www.boardgame.example", "", "A board version also exists."}
			
	};
	
	static final String[] mainMenuItems = {"Play", "Options", "Help", "About", "Quit"};
}
