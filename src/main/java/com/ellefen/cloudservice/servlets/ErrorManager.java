/*
 * Builds, logs and writes the service's error and warning messages, and turns JDBC SQLException
 * chains into ServiceException chains. Each int ID constant is looked up as a decimal-string key
 * in the LocalMessages resource bundle, which the constructor loads. formatMessage then formats
 * the text with MessageFormat, and getSqlState pairs it with an SQL state. The createError and
 * createWarning overloads return a ServiceException and log it through logErrorException, while
 * the write methods fill an ErrorMessage and send it to a MessageOutput. When driver exceptions
 * are wrapped or written, the nested MessageParser removes a leading run of bracketed names with a
 * small state machine and derives an error type from them.
 */
package com.ellefen.cloudservice.servlets;

import com.ellefen.cloud.message.ErrorMessage;
import com.ellefen.cloud.message.MessageOutput;
import java.io.IOException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;

/**
 * Per instance, the class holds only the loaded message bundle and the logging flag. The
 * constants, notice arrays, parser states and helper methods are static and shared by every
 * instance. The constructor is package-private, so only code in this package can create one.
 */
public class ErrorManager {

	/**
	 * Used as the first element of each prefixed notice array below. contactServiceText has no
	 * such element and holds only its sentence.
	 */
	protected static final String cloudPrefix = "Cloud";
	/**
	 * Each ERROR_ constant holds exactly the number in its name. formatMessage passes the value
	 * through Integer.toString, so ERROR_222206000 looks up bundle key "222206000". A constant
	 * added without a matching LocalMessages entry does not fail; callers get the internal-error
	 * fallback text instead. Because these are compile-time int constants, they can serve as
	 * switch case labels, as getSqlState does.
	 */
	public static final int ERROR_222206000 = 222206000;
	/**
	 * getSqlState maps this ID to SQL state 28000, together with ERROR_222206007, ERROR_222206020,
	 * ERROR_222206047 and ERROR_222206049 through ERROR_222206051. The other IDs in this block,
	 * except ERROR_222206063 and ERROR_222206137, get HY000.
	 */
	public static final int ERROR_222206001 = 222206001;
	public static final int ERROR_222206002 = 222206002;
	public static final int ERROR_222206003 = 222206003;
	public static final int ERROR_222206004 = 222206004;
	public static final int ERROR_222206005 = 222206005;
	public static final int ERROR_222206006 = 222206006;
	public static final int ERROR_222206007 = 222206007;
	public static final int ERROR_222206008 = 222206008;
	public static final int ERROR_222206009 = 222206009;
	public static final int ERROR_222206010 = 222206010;
	public static final int ERROR_222206011 = 222206011;
	public static final int ERROR_222206012 = 222206012;
	public static final int ERROR_222206013 = 222206013;
	public static final int ERROR_222206014 = 222206014;
	public static final int ERROR_222206015 = 222206015;
	public static final int ERROR_222206016 = 222206016;
	public static final int ERROR_222206017 = 222206017;
	public static final int ERROR_222206018 = 222206018;
	public static final int ERROR_222206019 = 222206019;
	public static final int ERROR_222206020 = 222206020;
	public static final int ERROR_222206021 = 222206021;
	public static final int ERROR_222206022 = 222206022;
	public static final int ERROR_222206023 = 222206023;
	public static final int ERROR_222206024 = 222206024;
	public static final int ERROR_222206025 = 222206025;
	public static final int ERROR_222206026 = 222206026;
	public static final int ERROR_222206027 = 222206027;
	public static final int ERROR_222206028 = 222206028;
	public static final int ERROR_222206029 = 222206029;
	public static final int ERROR_222206030 = 222206030;
	public static final int ERROR_222206031 = 222206031;
	public static final int ERROR_222206032 = 222206032;
	public static final int ERROR_222206033 = 222206033;
	public static final int ERROR_222206034 = 222206034;
	public static final int ERROR_222206035 = 222206035;
	public static final int ERROR_222206036 = 222206036;
	public static final int ERROR_222206037 = 222206037;
	public static final int ERROR_222206038 = 222206038;
	public static final int ERROR_222206039 = 222206039;
	public static final int ERROR_222206040 = 222206040;
	public static final int ERROR_222206041 = 222206041;
	public static final int ERROR_222206042 = 222206042;
	public static final int ERROR_222206043 = 222206043;
	public static final int ERROR_222206044 = 222206044;
	public static final int ERROR_222206045 = 222206045;
	public static final int ERROR_222206046 = 222206046;
	public static final int ERROR_222206047 = 222206047;
	public static final int ERROR_222206048 = 222206048;
	public static final int ERROR_222206049 = 222206049;
	public static final int ERROR_222206050 = 222206050;
	public static final int ERROR_222206051 = 222206051;
	public static final int ERROR_222206052 = 222206052;
	public static final int ERROR_222206053 = 222206053;
	public static final int ERROR_222206054 = 222206054;
	public static final int ERROR_222206055 = 222206055;
	public static final int ERROR_222206056 = 222206056;
	public static final int ERROR_222206057 = 222206057;
	public static final int ERROR_222206058 = 222206058;
	public static final int ERROR_222206060 = 222206060;
	public static final int ERROR_222206061 = 222206061;
	public static final int ERROR_222206062 = 222206062;
	/**
	 * getSqlState gives this ID SQL state 08S01 rather than the default HY000.
	 */
	public static final int ERROR_222206063 = 222206063;
	public static final int ERROR_222206064 = 222206064;
	public static final int ERROR_222206065 = 222206065;
	public static final int ERROR_222206066 = 222206066;
	public static final int ERROR_222206067 = 222206067;
	public static final int ERROR_222206068 = 222206068;
	public static final int ERROR_222206069 = 222206069;
	public static final int ERROR_222206070 = 222206070;
	public static final int ERROR_222206071 = 222206071;
	public static final int ERROR_222206072 = 222206072;
	public static final int ERROR_222206073 = 222206073;
	public static final int ERROR_222206074 = 222206074;
	public static final int ERROR_222206075 = 222206075;
	public static final int ERROR_222206076 = 222206076;
	public static final int ERROR_222206077 = 222206077;
	public static final int ERROR_222206078 = 222206078;
	public static final int ERROR_222206079 = 222206079;
	public static final int ERROR_222206080 = 222206080;
	public static final int ERROR_222206081 = 222206081;
	public static final int ERROR_222206082 = 222206082;
	public static final int ERROR_222206083 = 222206083;
	public static final int ERROR_222206084 = 222206084;
	public static final int ERROR_222206085 = 222206085;
	public static final int ERROR_222206086 = 222206086;
	public static final int ERROR_222206087 = 222206087;
	public static final int ERROR_222206088 = 222206088;
	public static final int ERROR_222206089 = 222206089;
	public static final int ERROR_222206090 = 222206090;
	public static final int ERROR_222206091 = 222206091;
	public static final int ERROR_222206092 = 222206092;
	public static final int ERROR_222206093 = 222206093;
	public static final int ERROR_222206094 = 222206094;
	public static final int ERROR_222206095 = 222206095;
	public static final int ERROR_222206096 = 222206096;
	public static final int ERROR_222206097 = 222206097;
	public static final int ERROR_222206098 = 222206098;
	public static final int ERROR_222206099 = 222206099;
	public static final int ERROR_222206100 = 222206100;
	public static final int ERROR_222206101 = 222206101;
	public static final int ERROR_222206102 = 222206102;
	public static final int ERROR_222206103 = 222206103;
	public static final int ERROR_222206104 = 222206104;
	public static final int ERROR_222206105 = 222206105;
	public static final int ERROR_222206106 = 222206106;
	public static final int ERROR_222206107 = 222206107;
	public static final int ERROR_222206108 = 222206108;
	public static final int ERROR_222206109 = 222206109;
	public static final int ERROR_222206110 = 222206110;
	public static final int ERROR_222206111 = 222206111;
	public static final int ERROR_222206112 = 222206112;
	public static final int ERROR_222206113 = 222206113;
	public static final int ERROR_222206114 = 222206114;
	public static final int ERROR_222206115 = 222206115;
	public static final int ERROR_222206116 = 222206116;
	public static final int ERROR_222206117 = 222206117;
	public static final int ERROR_222206118 = 222206118;
	public static final int ERROR_222206119 = 222206119;
	public static final int ERROR_222206120 = 222206120;
	public static final int ERROR_222206121 = 222206121;
	public static final int ERROR_222206122 = 222206122;
	public static final int ERROR_222206123 = 222206123;
	public static final int ERROR_222206124 = 222206124;
	public static final int ERROR_222206125 = 222206125;
	public static final int ERROR_222206126 = 222206126;
	public static final int ERROR_222206127 = 222206127;
	public static final int ERROR_222206128 = 222206128;
	public static final int ERROR_222206129 = 222206129;
	public static final int ERROR_222206130 = 222206130;
	public static final int ERROR_222206131 = 222206131;
	public static final int ERROR_222206132 = 222206132;
	public static final int ERROR_222206133 = 222206133;
	public static final int ERROR_222206134 = 222206134;
	public static final int ERROR_222206135 = 222206135;
	public static final int ERROR_222206136 = 222206136;
	/**
	 * getSqlState gives this ID SQL state HYT00, its only such mapping.
	 */
	public static final int ERROR_222206137 = 222206137;
	public static final int ERROR_222206138 = 222206138;
	public static final int ERROR_222206139 = 222206139;
	public static final int ERROR_222206140 = 222206140;
	public static final int ERROR_222206141 = 222206141;
	public static final int ERROR_222206142 = 222206142;

	/**
	 * Each block is looked up exactly like the first. The spacing between blocks has no effect,
	 * because every ID becomes its own bundle key and nothing here iterates over a range of IDs.
	 */
	public static final int ERROR_222206300 = 222206300;
	public static final int ERROR_222206301 = 222206301;
	public static final int ERROR_222206302 = 222206302;
	public static final int ERROR_222206303 = 222206303;
	public static final int ERROR_222206304 = 222206304;
	public static final int ERROR_222206305 = 222206305;
	public static final int ERROR_222206306 = 222206306;
	public static final int ERROR_222206307 = 222206307;
	public static final int ERROR_222206308 = 222206308;
	public static final int ERROR_222206309 = 222206309;
	public static final int ERROR_222206310 = 222206310;
	public static final int ERROR_222206311 = 222206311;
	public static final int ERROR_222206312 = 222206312;
	public static final int ERROR_222206313 = 222206313;
	public static final int ERROR_222206314 = 222206314;
	public static final int ERROR_222206315 = 222206315;
	public static final int ERROR_222206316 = 222206316;
	public static final int ERROR_222206317 = 222206317;
	public static final int ERROR_222206318 = 222206318;
	public static final int ERROR_222206319 = 222206319;
	public static final int ERROR_222206320 = 222206320;
	public static final int ERROR_222206321 = 222206321;
	public static final int ERROR_222206322 = 222206322;
	public static final int ERROR_222206323 = 222206323;
	public static final int ERROR_222206324 = 222206324;
	public static final int ERROR_222206325 = 222206325;
	public static final int ERROR_222206326 = 222206326;
	public static final int ERROR_222206327 = 222206327;
	public static final int ERROR_222206328 = 222206328;
	public static final int ERROR_222206329 = 222206329;
	public static final int ERROR_222206330 = 222206330;
	public static final int ERROR_222206331 = 222206331;
	public static final int ERROR_222206332 = 222206332;
	public static final int ERROR_222206333 = 222206333;
	public static final int ERROR_222206334 = 222206334;
	public static final int ERROR_222206335 = 222206335;
	public static final int ERROR_222206336 = 222206336;
	public static final int ERROR_222206337 = 222206337;
	public static final int ERROR_222206338 = 222206338;
	public static final int ERROR_222206339 = 222206339;
	public static final int ERROR_222206340 = 222206340;
	public static final int ERROR_222206341 = 222206341;
	public static final int ERROR_222206342 = 222206342;
	public static final int ERROR_222206343 = 222206343;
	public static final int ERROR_222206344 = 222206344;
	public static final int ERROR_222206345 = 222206345;
	public static final int ERROR_222206346 = 222206346;
	public static final int ERROR_222206347 = 222206347;
	public static final int ERROR_222206348 = 222206348;
	public static final int ERROR_222206349 = 222206349;

	public static final int ERROR_222206600 = 222206600;
	public static final int ERROR_222206601 = 222206601;

	public static final int ERROR_222206602 = 222206602;
	public static final int ERROR_222206603 = 222206603;
	public static final int ERROR_222206604 = 222206604;
	public static final int ERROR_222206605 = 222206605;
	public static final int ERROR_222206606 = 222206606;
	public static final int ERROR_222206607 = 222206607;
	public static final int ERROR_222206608 = 222206608;
	public static final int ERROR_222206609 = 222206609;
	public static final int ERROR_222206610 = 222206610;
	public static final int ERROR_222206611 = 222206611;
	public static final int ERROR_222206612 = 222206612;
	public static final int ERROR_222206613 = 222206613;
	public static final int ERROR_222206614 = 222206614;
	public static final int ERROR_222206615 = 222206615;
	public static final int ERROR_222206616 = 222206616;
	public static final int ERROR_222206617 = 222206617;
	public static final int ERROR_222206618 = 222206618;
	public static final int ERROR_222206619 = 222206619;
	public static final int ERROR_222206620 = 222206620;

	public static final int ERROR_222206621 = 222206621;
	public static final int ERROR_222206622 = 222206622;
	public static final int ERROR_222206623 = 222206623;
	public static final int ERROR_222206624 = 222206624;
	public static final int ERROR_222206625 = 222206625;
	public static final int ERROR_222206626 = 222206626;
	public static final int ERROR_222206627 = 222206627;
	public static final int ERROR_222206628 = 222206628;
	public static final int ERROR_222206629 = 222206629;
	public static final int ERROR_222206630 = 222206630;
	public static final int ERROR_222206631 = 222206631;
	public static final int ERROR_222206632 = 222206632;
	public static final int ERROR_222206633 = 222206633;
	public static final int ERROR_222206634 = 222206634;
	public static final int ERROR_222206635 = 222206635;

	public static final int ERROR_222206700 = 222206700;
	public static final int ERROR_222206702 = 222206702;
	public static final int ERROR_222206703 = 222206703;
	public static final int ERROR_222206704 = 222206704;
	public static final int ERROR_222206705 = 222206705;
	public static final int ERROR_222206706 = 222206706;
	public static final int ERROR_222206707 = 222206707;
	public static final int ERROR_222206708 = 222206708;
	public static final int ERROR_222206709 = 222206709;
	public static final int ERROR_222206710 = 222206710;
	public static final int ERROR_222206711 = 222206711;
	public static final int ERROR_222206712 = 222206712;
	public static final int ERROR_222206713 = 222206713;
	public static final int ERROR_222206714 = 222206714;
	public static final int ERROR_222206715 = 222206715;
	public static final int ERROR_222206716 = 222206716;
	public static final int ERROR_222206717 = 222206717;
	/**
	 * ERROR_222206718_ALT, declared further down, holds this same value. Both names therefore
	 * resolve to one bundle key and one SQL state, and they cannot both appear as case labels in
	 * one switch, which would not compile.
	 */
	public static final int ERROR_222206718 = 222206718;
	public static final int ERROR_222206719 = 222206719;
	public static final int ERROR_222206720 = 222206720;

	public static final int ERROR_222206721 = 222206721;
	public static final int ERROR_222206722 = 222206722;
	public static final int ERROR_222206723 = 222206723;
	public static final int ERROR_222206724 = 222206724;
	public static final int ERROR_222206725 = 222206725;
	public static final int ERROR_222206726 = 222206726;
	public static final int ERROR_222206727 = 222206727;
	public static final int ERROR_222206728 = 222206728;
	public static final int ERROR_222206729 = 222206729;
	public static final int ERROR_222206730 = 222206730;

	public static final int ERROR_222206731 = 222206731;
	public static final int ERROR_222206732 = 222206732;
	public static final int ERROR_222206733 = 222206733;
	public static final int ERROR_222206734 = 222206734;
	public static final int ERROR_222206735 = 222206735;
	public static final int ERROR_222206736 = 222206736;
	public static final int ERROR_222206737 = 222206737;
	public static final int ERROR_222206738 = 222206738;
	public static final int ERROR_222206739 = 222206739;
	public static final int ERROR_222206740 = 222206740;
	public static final int ERROR_222206741 = 222206741;
	public static final int ERROR_222206742 = 222206742;
	public static final int ERROR_222206743 = 222206743;
	public static final int ERROR_222206744 = 222206744;
	public static final int ERROR_222206745 = 222206745;
	public static final int ERROR_222206746 = 222206746;
	public static final int ERROR_222206747 = 222206747;
	public static final int ERROR_222206748 = 222206748;
	public static final int ERROR_222206749 = 222206749;
	public static final int ERROR_222206750 = 222206750;

	public static final int ERROR_222206751 = 222206751;
	public static final int ERROR_222206752 = 222206752;
	public static final int ERROR_222206753 = 222206753;
	public static final int ERROR_222206754 = 222206754;
	public static final int ERROR_222206755 = 222206755;
	public static final int ERROR_222206756 = 222206756;
	public static final int ERROR_222206757 = 222206757;
	public static final int ERROR_222206758 = 222206758;
	public static final int ERROR_222206759 = 222206759;
	public static final int ERROR_222206760 = 222206760;

	public static final int ERROR_222206761 = 222206761;
	public static final int ERROR_222206762 = 222206762;
	public static final int ERROR_222206763 = 222206763;
	public static final int ERROR_222206764 = 222206764;
	public static final int ERROR_222206765 = 222206765;
	public static final int ERROR_222206766 = 222206766;
	public static final int ERROR_222206767 = 222206767;
	public static final int ERROR_222206768 = 222206768;
	public static final int ERROR_222206769 = 222206769;
	public static final int ERROR_222206770 = 222206770;

	public static final int ERROR_222206771 = 222206771;
	public static final int ERROR_222206772 = 222206772;
	public static final int ERROR_222206773 = 222206773;
	public static final int ERROR_222206774 = 222206774;
	public static final int ERROR_222206775 = 222206775;
	public static final int ERROR_222206776 = 222206776;
	public static final int ERROR_222206777 = 222206777;
	public static final int ERROR_222206778 = 222206778;
	public static final int ERROR_222206779 = 222206779;
	public static final int ERROR_222206780 = 222206780;

	public static final int ERROR_222206781 = 222206781;
	public static final int ERROR_222206782 = 222206782;
	public static final int ERROR_222206783 = 222206783;
	public static final int ERROR_222206784 = 222206784;
	public static final int ERROR_222206785 = 222206785;
	public static final int ERROR_222206786 = 222206786;
	public static final int ERROR_222206787 = 222206787;
	public static final int ERROR_222206788 = 222206788;
	public static final int ERROR_222206789 = 222206789;
	public static final int ERROR_222206790 = 222206790;

	public static final int ERROR_222206791 = 222206791;
	public static final int ERROR_222206792 = 222206792;
	public static final int ERROR_222206793 = 222206793;
	public static final int ERROR_222206794 = 222206794;
	public static final int ERROR_222206795 = 222206795;
	public static final int ERROR_222206796 = 222206796;
	public static final int ERROR_222206797 = 222206797;
	public static final int ERROR_222206798 = 222206798;
	public static final int ERROR_222206799 = 222206799;
	public static final int ERROR_222206800 = 222206800;

	public static final int ERROR_222206801 = 222206801;
	public static final int ERROR_222206802 = 222206802;
	public static final int ERROR_222206803 = 222206803;
	public static final int ERROR_222206804 = 222206804;
	public static final int ERROR_222206805 = 222206805;
	public static final int ERROR_222206806 = 222206806;
	public static final int ERROR_222206807 = 222206807;
	public static final int ERROR_222206808 = 222206808;
	public static final int ERROR_222206809 = 222206809;
	public static final int ERROR_222206810 = 222206810;

	public static final int ERROR_222206811 = 222206811;
	public static final int ERROR_222206812 = 222206812;
	public static final int ERROR_222206813 = 222206813;
	public static final int ERROR_222206814 = 222206814;
	public static final int ERROR_222206815 = 222206815;
	public static final int ERROR_222206816 = 222206816;
	public static final int ERROR_222206817 = 222206817;
	public static final int ERROR_222206818 = 222206818;
	public static final int ERROR_222206819 = 222206819;
	public static final int ERROR_222206820 = 222206820;

	public static final int ERROR_222206821 = 222206821;
	public static final int ERROR_222206822 = 222206822;
	public static final int ERROR_222206823 = 222206823;
	public static final int ERROR_222206824 = 222206824;
	public static final int ERROR_222206825 = 222206825;
	public static final int ERROR_222206826 = 222206826;
	public static final int ERROR_222206827 = 222206827;
	public static final int ERROR_222206828 = 222206828;
	public static final int ERROR_222206829 = 222206829;
	public static final int ERROR_222206830 = 222206830;

	public static final int ERROR_222206831 = 222206831;
	public static final int ERROR_222206832 = 222206832;
	public static final int ERROR_222206833 = 222206833;
	public static final int ERROR_222206834 = 222206834;
	public static final int ERROR_222206835 = 222206835;
	public static final int ERROR_222206836 = 222206836;
	public static final int ERROR_222206837 = 222206837;
	public static final int ERROR_222206838 = 222206838;
	public static final int ERROR_222206839 = 222206839;
	public static final int ERROR_222206840 = 222206840;

	public static final int ERROR_222206841 = 222206841;
	public static final int ERROR_222206842 = 222206842;
	public static final int ERROR_222206843 = 222206843;
	public static final int ERROR_222206844 = 222206844;
	public static final int ERROR_222206845 = 222206845;
	public static final int ERROR_222206846 = 222206846;
	public static final int ERROR_222206847 = 222206847;
	public static final int ERROR_222206848 = 222206848;
	public static final int ERROR_222206849 = 222206849;
	public static final int ERROR_222206850 = 222206850;

	public static final int ERROR_222206900 = 222206900;
	public static final int ERROR_222206901 = 222206901;
	public static final int ERROR_222206902 = 222206902;
	public static final int ERROR_222206903 = 222206903;
	public static final int ERROR_222206904 = 222206904;
	public static final int ERROR_222206905 = 222206905;
	public static final int ERROR_222206906 = 222206906;
	public static final int ERROR_222206907 = 222206907;
	public static final int ERROR_222206908 = 222206908;
	public static final int ERROR_222206909 = 222206909;
	public static final int ERROR_222206910 = 222206910;
	public static final int ERROR_222206911 = 222206911;
	public static final int ERROR_222206912 = 222206912;
	public static final int ERROR_222206913 = 222206913;
	public static final int ERROR_222206914 = 222206914;

	public static final int ERROR_222206950 = 222206950;
	public static final int ERROR_222206951 = 222206951;
	public static final int ERROR_222206953 = 222206953;
	public static final int ERROR_222206954 = 222206954;
	public static final int ERROR_222206955 = 222206955;
	public static final int ERROR_222206956 = 222206956;
	public static final int ERROR_222206957 = 222206957;

	public static final int ERROR_222206960 = 222206960;
	public static final int ERROR_222206961 = 222206961;
	public static final int ERROR_222206963 = 222206963;
	public static final int ERROR_222206964 = 222206964;
	public static final int ERROR_222206965 = 222206965;
	public static final int ERROR_222206966 = 222206966;
	public static final int ERROR_222206967 = 222206967;
	public static final int ERROR_222206968 = 222206968;

	public static final int ERROR_222207000 = 222207000;
	public static final int ERROR_222207001 = 222207001;
	public static final int ERROR_222207002 = 222207002;
	public static final int ERROR_222207003 = 222207003;
	public static final int ERROR_222207005 = 222207005;
	public static final int ERROR_222207006 = 222207006;
	public static final int ERROR_222207007 = 222207007;
	public static final int ERROR_222207008 = 222207008;
	public static final int ERROR_222207009 = 222207009;
	public static final int ERROR_222207010 = 222207010;
	public static final int ERROR_222207011 = 222207011;
	public static final int ERROR_222207012 = 222207012;
	public static final int ERROR_222207013 = 222207013;
	public static final int ERROR_222207014 = 222207014;
	public static final int ERROR_222207015 = 222207015;
	/**
	 * ERROR_222207016_ALT and ERROR_222207016_ALT2, declared further down, hold this same value.
	 * All three names give identical text and SQL state, and at most one of them can label a case
	 * in any single switch.
	 */
	public static final int ERROR_222207016 = 222207016;
	public static final int ERROR_222207017 = 222207017;
	public static final int ERROR_222207018 = 222207018;
	public static final int ERROR_222207019 = 222207019;
	public static final int ERROR_222207020 = 222207020;

	public static final int ERROR_222207021 = 222207021;
	public static final int ERROR_222207022 = 222207022;
	public static final int ERROR_222207023 = 222207023;
	public static final int ERROR_222207024 = 222207024;
	public static final int ERROR_222207025 = 222207025;
	public static final int ERROR_222207026 = 222207026;
	public static final int ERROR_222207027 = 222207027;
	public static final int ERROR_222207028 = 222207028;
	public static final int ERROR_222207029 = 222207029;
	public static final int ERROR_222207030 = 222207030;

	public static final int ERROR_222207031 = 222207031;
	public static final int ERROR_222207032 = 222207032;
	public static final int ERROR_222207033 = 222207033;
	public static final int ERROR_222207034 = 222207034;
	public static final int ERROR_222207035 = 222207035;
	public static final int ERROR_222207036 = 222207036;
	public static final int ERROR_222207037 = 222207037;
	public static final int ERROR_222207038 = 222207038;
	public static final int ERROR_222207039 = 222207039;
	public static final int ERROR_222207040 = 222207040;

	public static final int ERROR_222207041 = 222207041;
	public static final int ERROR_222207042 = 222207042;
	public static final int ERROR_222207043 = 222207043;
	public static final int ERROR_222207044 = 222207044;
	public static final int ERROR_222207045 = 222207045;
	public static final int ERROR_222207046 = 222207046;
	public static final int ERROR_222207047 = 222207047;
	public static final int ERROR_222207048 = 222207048;
	public static final int ERROR_222207049 = 222207049;
	public static final int ERROR_222207050 = 222207050;

	public static final int ERROR_222207051 = 222207051;
	public static final int ERROR_222207052 = 222207052;
	public static final int ERROR_222207053 = 222207053;
	public static final int ERROR_222207054 = 222207054;
	public static final int ERROR_222207055 = 222207055;
	public static final int ERROR_222207056 = 222207056;
	public static final int ERROR_222207057 = 222207057;
	public static final int ERROR_222207058 = 222207058;
	public static final int ERROR_222207059 = 222207059;
	public static final int ERROR_222207060 = 222207060;

	public static final int ERROR_222207061 = 222207061;
	public static final int ERROR_222207062 = 222207062;
	public static final int ERROR_222207063 = 222207063;
	public static final int ERROR_222207064 = 222207064;
	public static final int ERROR_222207065 = 222207065;
	public static final int ERROR_222207066 = 222207066;
	public static final int ERROR_222207067 = 222207067;
	public static final int ERROR_222207068 = 222207068;
	public static final int ERROR_222207069 = 222207069;
	public static final int ERROR_222207070 = 222207070;

	public static final int ERROR_222207071 = 222207071;
	public static final int ERROR_222207072 = 222207072;
	public static final int ERROR_222207073 = 222207073;
	public static final int ERROR_222207074 = 222207074;
	public static final int ERROR_222207075 = 222207075;
	public static final int ERROR_222207076 = 222207076;
	public static final int ERROR_222207077 = 222207077;
	public static final int ERROR_222207078 = 222207078;
	public static final int ERROR_222207079 = 222207079;
	public static final int ERROR_222207080 = 222207080;

	public static final int ERROR_222207081 = 222207081;
	public static final int ERROR_222207082 = 222207082;
	public static final int ERROR_222207083 = 222207083;
	public static final int ERROR_222207084 = 222207084;
	public static final int ERROR_222207085 = 222207085;
	public static final int ERROR_222207086 = 222207086;
	public static final int ERROR_222207087 = 222207087;
	public static final int ERROR_222207088 = 222207088;
	public static final int ERROR_222207089 = 222207089;
	public static final int ERROR_222207090 = 222207090;

	public static final int ERROR_222207091 = 222207091;
	public static final int ERROR_222207092 = 222207092;
	public static final int ERROR_222207093 = 222207093;
	public static final int ERROR_222207094 = 222207094;
	public static final int ERROR_222207095 = 222207095;
	public static final int ERROR_222207096 = 222207096;
	public static final int ERROR_222207097 = 222207097;
	public static final int ERROR_222207098 = 222207098;
	public static final int ERROR_222207099 = 222207099;
	public static final int ERROR_222207100 = 222207100;

	public static final int ERROR_222207101 = 222207101;
	public static final int ERROR_222207102 = 222207102;
	public static final int ERROR_222207103 = 222207103;
	public static final int ERROR_222207104 = 222207104;
	public static final int ERROR_222207105 = 222207105;
	public static final int ERROR_222207106 = 222207106;
	public static final int ERROR_222207107 = 222207107;
	public static final int ERROR_222207108 = 222207108;
	public static final int ERROR_222207109 = 222207109;
	public static final int ERROR_222207110 = 222207110;

	public static final int ERROR_222207111 = 222207111;
	public static final int ERROR_222207112 = 222207112;
	public static final int ERROR_222207113 = 222207113;
	public static final int ERROR_222207114 = 222207114;
	public static final int ERROR_222207115 = 222207115;
	public static final int ERROR_222207116 = 222207116;
	public static final int ERROR_222207117 = 222207117;
	public static final int ERROR_222207118 = 222207118;
	public static final int ERROR_222207119 = 222207119;

	public static final int ERROR_222207121 = 222207121;
	public static final int ERROR_222207122 = 222207122;
	public static final int ERROR_222207123 = 222207123;
	public static final int ERROR_222207124 = 222207124;
	public static final int ERROR_222207125 = 222207125;
	public static final int ERROR_222207126 = 222207126;
	public static final int ERROR_222207127 = 222207127;
	public static final int ERROR_222207128 = 222207128;
	public static final int ERROR_222207129 = 222207129;
	public static final int ERROR_222207130 = 222207130;

	public static final int ERROR_222207131 = 222207131;
	public static final int ERROR_222207132 = 222207132;
	public static final int ERROR_222207133 = 222207133;
	public static final int ERROR_222207134 = 222207134;
	public static final int ERROR_222207135 = 222207135;
	public static final int ERROR_222207136 = 222207136;
	public static final int ERROR_222207137 = 222207137;
	public static final int ERROR_222207138 = 222207138;
	public static final int ERROR_222207139 = 222207139;

	public static final int ERROR_222207140 = 222207140;
	public static final int ERROR_222207141 = 222207141;
	public static final int ERROR_222207142 = 222207142;
	public static final int ERROR_222207143 = 222207143;
	public static final int ERROR_222207144 = 222207144;
	public static final int ERROR_222207145 = 222207145;
	public static final int ERROR_222207146 = 222207146;
	public static final int ERROR_222207147 = 222207147;
	public static final int ERROR_222207148 = 222207148;
	public static final int ERROR_222207149 = 222207149;

	public static final int ERROR_222207150 = 222207150;

	public static final int ERROR_222207200 = 222207200;
	public static final int ERROR_222207201 = 222207201;
	public static final int ERROR_222207202 = 222207202;
	public static final int ERROR_222207203 = 222207203;
	public static final int ERROR_222207204 = 222207204;
	public static final int ERROR_222207205 = 222207205;
	public static final int ERROR_222207206 = 222207206;
	public static final int ERROR_222207207 = 222207207;
	public static final int ERROR_222207300 = 222207300;
	public static final int ERROR_222207301 = 222207301;
	public static final int ERROR_222207302 = 222207302;
	public static final int ERROR_222207303 = 222207303;
	public static final int ERROR_222207304 = 222207304;
	public static final int ERROR_222207305 = 222207305;
	public static final int ERROR_222207306 = 222207306;
	public static final int ERROR_222207307 = 222207307;

	public static final int ERROR_222207401 = 222207401;
	public static final int ERROR_222207402 = 222207402;
	public static final int ERROR_222207403 = 222207403;
	public static final int ERROR_222207404 = 222207404;
	public static final int ERROR_222207405 = 222207405;
	public static final int ERROR_222207406 = 222207406;
	public static final int ERROR_222207407 = 222207407;
	public static final int ERROR_222207408 = 222207408;
	public static final int ERROR_222207409 = 222207409;
	public static final int ERROR_222207410 = 222207410;

	public static final int ERROR_222207411 = 222207411;
	public static final int ERROR_222207412 = 222207412;
	public static final int ERROR_222207413 = 222207413;
	public static final int ERROR_222207414 = 222207414;
	public static final int ERROR_222207415 = 222207415;
	public static final int ERROR_222207416 = 222207416;
	public static final int ERROR_222207417 = 222207417;
	public static final int ERROR_222207418 = 222207418;
	public static final int ERROR_222207419 = 222207419;
	public static final int ERROR_222207420 = 222207420;

	public static final int ERROR_222207421 = 222207421;
	public static final int ERROR_222207422 = 222207422;

	public static final int ERROR_222207500 = 222207500;
	public static final int ERROR_222207501 = 222207501;
	public static final int ERROR_222207502 = 222207502;
	public static final int ERROR_222207503 = 222207503;
	public static final int ERROR_222207504 = 222207504;
	public static final int ERROR_222207505 = 222207505;
	public static final int ERROR_222207506 = 222207506;
	public static final int ERROR_222207600 = 222207600;
	public static final int ERROR_222207601 = 222207601;
	public static final int ERROR_222207602 = 222207602;

	public static final int ERROR_222207700 = 222207700;
	public static final int ERROR_222207701 = 222207701;
	public static final int ERROR_222207702 = 222207702;
	public static final int ERROR_222207703 = 222207703;
	public static final int ERROR_222207704 = 222207704;
	public static final int ERROR_222207705 = 222207705;
	public static final int ERROR_222207706 = 222207706;
	public static final int ERROR_222207707 = 222207707;
	public static final int ERROR_222207708 = 222207708;
	public static final int ERROR_222207709 = 222207709;

	public static final int ERROR_222207710 = 222207710;
	public static final int ERROR_222207711 = 222207711;
	public static final int ERROR_222207712 = 222207712;
	public static final int ERROR_222207713 = 222207713;
	public static final int ERROR_222207714 = 222207714;
	public static final int ERROR_222207715 = 222207715;
	public static final int ERROR_222207716 = 222207716;
	public static final int ERROR_222207717 = 222207717;
	public static final int ERROR_222207718 = 222207718;
	public static final int ERROR_222207719 = 222207719;

	public static final int ERROR_222207720 = 222207720;
	public static final int ERROR_222207721 = 222207721;
	public static final int ERROR_222207722 = 222207722;
	public static final int ERROR_222207723 = 222207723;
	public static final int ERROR_222207724 = 222207724;
	public static final int ERROR_222207725 = 222207725;
	public static final int ERROR_222207726 = 222207726;
	public static final int ERROR_222207727 = 222207727;
	public static final int ERROR_222207728 = 222207728;
	public static final int ERROR_222207729 = 222207729;

	public static final int ERROR_222207730 = 222207730;
	public static final int ERROR_222207731 = 222207731;

	public static final int ERROR_222207800 = 222207800;
	public static final int ERROR_222207801 = 222207801;
	public static final int ERROR_222207802 = 222207802;
	public static final int ERROR_222207803 = 222207803;
	public static final int ERROR_222207804 = 222207804;
	public static final int ERROR_222207805 = 222207805;
	public static final int ERROR_222207806 = 222207806;
	public static final int ERROR_222207807 = 222207807;
	public static final int ERROR_222207808 = 222207808;
	public static final int ERROR_222207809 = 222207809;

	public static final int ERROR_222207810 = 222207810;
	public static final int ERROR_222207811 = 222207811;
	public static final int ERROR_222207812 = 222207812;
	public static final int ERROR_222207813 = 222207813;
	public static final int ERROR_222207814 = 222207814;
	public static final int ERROR_222207815 = 222207815;
	public static final int ERROR_222207816 = 222207816;
	public static final int ERROR_222207817 = 222207817;
	public static final int ERROR_222207818 = 222207818;
	public static final int ERROR_222207819 = 222207819;

	public static final int ERROR_222207820 = 222207820;
	public static final int ERROR_222207821 = 222207821;
	public static final int ERROR_222207822 = 222207822;
	public static final int ERROR_222207823 = 222207823;
	public static final int ERROR_222207824 = 222207824;
	public static final int ERROR_222207825 = 222207825;
	public static final int ERROR_222207826 = 222207826;
	public static final int ERROR_222207827 = 222207827;
	public static final int ERROR_222207828 = 222207828;
	public static final int ERROR_222207829 = 222207829;

	public static final int ERROR_222207830 = 222207830;
	public static final int ERROR_222207831 = 222207831;

	public static final int ERROR_222207901 = 222207901;
	public static final int ERROR_222207902 = 222207902;
	public static final int ERROR_222207903 = 222207903;
	public static final int ERROR_222207904 = 222207904;
	public static final int ERROR_222207905 = 222207905;
	public static final int ERROR_222207906 = 222207906;
	public static final int ERROR_222207907 = 222207907;
	public static final int ERROR_222207908 = 222207908;
	public static final int ERROR_222207909 = 222207909;
	public static final int ERROR_222207910 = 222207910;

	public static final int ERROR_222207911 = 222207911;
	public static final int ERROR_222207912 = 222207912;
	public static final int ERROR_222207913 = 222207913;
	public static final int ERROR_222207914 = 222207914;
	public static final int ERROR_222207915 = 222207915;
	public static final int ERROR_222207916 = 222207916;
	public static final int ERROR_222207917 = 222207917;
	public static final int ERROR_222207918 = 222207918;
	public static final int ERROR_222207919 = 222207919;
	public static final int ERROR_222207920 = 222207920;

	public static final int ERROR_222207921 = 222207921;
	public static final int ERROR_222207922 = 222207922;
	public static final int ERROR_222207923 = 222207923;
	public static final int ERROR_222207924 = 222207924;
	public static final int ERROR_222207925 = 222207925;
	public static final int ERROR_222207926 = 222207926;
	public static final int ERROR_222207927 = 222207927;

	public static final int ERROR_222207928 = 222207928;
	public static final int ERROR_222207929 = 222207929;
	public static final int ERROR_222207930 = 222207930;

	public static final int ERROR_222207931 = 222207931;
	public static final int ERROR_222207932 = 222207932;
	public static final int ERROR_222207933 = 222207933;
	public static final int ERROR_222207934 = 222207934;
	public static final int ERROR_222207935 = 222207935;
	public static final int ERROR_222207936 = 222207936;
	public static final int ERROR_222207937 = 222207937;
	public static final int ERROR_222207938 = 222207938;
	public static final int ERROR_222207939 = 222207939;
	public static final int ERROR_222207940 = 222207940;

	public static final int ERROR_222207941 = 222207941;
	public static final int ERROR_222207942 = 222207942;
	public static final int ERROR_222207943 = 222207943;
	public static final int ERROR_222207944 = 222207944;
	public static final int ERROR_222207945 = 222207945;
	public static final int ERROR_222207946 = 222207946;
	public static final int ERROR_222207947 = 222207947;
	public static final int ERROR_222207948 = 222207948;
	public static final int ERROR_222207949 = 222207949;

	public static final int ERROR_222207950 = 222207950;

	public static final int ERROR_222207951 = 222207951;
	public static final int ERROR_222207952 = 222207952;
	public static final int ERROR_222207953 = 222207953;
	public static final int ERROR_222207954 = 222207954;
	public static final int ERROR_222207955 = 222207955;
	public static final int ERROR_222207956 = 222207956;
	public static final int ERROR_222207957 = 222207957;
	public static final int ERROR_222207958 = 222207958;
	public static final int ERROR_222207959 = 222207959;
	public static final int ERROR_222207960 = 222207960;

	public static final int ERROR_222207961 = 222207961;
	public static final int ERROR_222207962 = 222207962;
	public static final int ERROR_222207963 = 222207963;
	public static final int ERROR_222207964 = 222207964;
	public static final int ERROR_222207965 = 222207965;
	public static final int ERROR_222207966 = 222207966;
	public static final int ERROR_222207967 = 222207967;
	public static final int ERROR_222207968 = 222207968;
	public static final int ERROR_222207969 = 222207969;
	public static final int ERROR_222207970 = 222207970;

	public static final int ERROR_222207971 = 222207971;
	public static final int ERROR_222207972 = 222207972;
	public static final int ERROR_222207973 = 222207973;
	public static final int ERROR_222207974 = 222207974;
	public static final int ERROR_222207975 = 222207975;
	public static final int ERROR_222207976 = 222207976;

	public static final int ERROR_222207980 = 222207980;
	public static final int ERROR_222207981 = 222207981;
	public static final int ERROR_222207982 = 222207982;
	public static final int ERROR_222207983 = 222207983;
	public static final int ERROR_222207984 = 222207984;
	public static final int ERROR_222207985 = 222207985;

	public static final int ERROR_222208000 = 222208000;
	public static final int ERROR_222208001 = 222208001;
	public static final int ERROR_222208002 = 222208002;
	public static final int ERROR_222208003 = 222208003;
	public static final int ERROR_222208004 = 222208004;
	public static final int ERROR_222208005 = 222208005;
	public static final int ERROR_222208006 = 222208006;
	public static final int ERROR_222208007 = 222208007;
	public static final int ERROR_222208008 = 222208008;
	public static final int ERROR_222208009 = 222208009;

	public static final int ERROR_222208010 = 222208010;
	public static final int ERROR_222208011 = 222208011;
	public static final int ERROR_222208012 = 222208012;
	public static final int ERROR_222208013 = 222208013;
	public static final int ERROR_222208014 = 222208014;
	public static final int ERROR_222208015 = 222208015;
	public static final int ERROR_222208016 = 222208016;
	public static final int ERROR_222208017 = 222208017;
	public static final int ERROR_222208018 = 222208018;
	public static final int ERROR_222208019 = 222208019;

	public static final int ERROR_222208020 = 222208020;
	public static final int ERROR_222208021 = 222208021;
	public static final int ERROR_222208022 = 222208022;
	public static final int ERROR_222208023 = 222208023;
	public static final int ERROR_222208024 = 222208024;
	public static final int ERROR_222208025 = 222208025;
	public static final int ERROR_222208026 = 222208026;
	public static final int ERROR_222208027 = 222208027;
	public static final int ERROR_222208028 = 222208028;
	public static final int ERROR_222208029 = 222208029;

	public static final int ERROR_222208030 = 222208030;
	public static final int ERROR_222208031 = 222208031;
	public static final int ERROR_222208032 = 222208032;
	public static final int ERROR_222208033 = 222208033;

	public static final int ERROR_222208050 = 222208050;
	public static final int ERROR_222208051 = 222208051;
	public static final int ERROR_222208052 = 222208052;
	public static final int ERROR_222208053 = 222208053;
	public static final int ERROR_222208054 = 222208054;
	public static final int ERROR_222208055 = 222208055;
	public static final int ERROR_222208056 = 222208056;
	public static final int ERROR_222208057 = 222208057;
	public static final int ERROR_222208058 = 222208058;
	public static final int ERROR_222208059 = 222208059;

	public static final int ERROR_222208060 = 222208060;
	public static final int ERROR_222208061 = 222208061;
	public static final int ERROR_222208062 = 222208062;
	public static final int ERROR_222208063 = 222208063;
	public static final int ERROR_222208064 = 222208064;
	public static final int ERROR_222208065 = 222208065;
	public static final int ERROR_222208066 = 222208066;
	public static final int ERROR_222208067 = 222208067;
	public static final int ERROR_222208068 = 222208068;
	public static final int ERROR_222208069 = 222208069;

	public static final int ERROR_222208070 = 222208070;
	public static final int ERROR_222208071 = 222208071;
	public static final int ERROR_222208072 = 222208072;
	public static final int ERROR_222208073 = 222208073;
	public static final int ERROR_222208074 = 222208074;
	public static final int ERROR_222208075 = 222208075;
	public static final int ERROR_222208076 = 222208076;
	public static final int ERROR_222208077 = 222208077;
	public static final int ERROR_222208078 = 222208078;
	public static final int ERROR_222208079 = 222208079;

	public static final int ERROR_222208080 = 222208080;
	public static final int ERROR_222208081 = 222208081;
	public static final int ERROR_222208082 = 222208082;
	public static final int ERROR_222208083 = 222208083;
	public static final int ERROR_222208084 = 222208084;
	public static final int ERROR_222208085 = 222208085;
	public static final int ERROR_222208086 = 222208086;
	public static final int ERROR_222208087 = 222208087;
	public static final int ERROR_222208088 = 222208088;
	public static final int ERROR_222208089 = 222208089;

	public static final int ERROR_222208090 = 222208090;

	public static final int ERROR_222208091 = 222208091;
	public static final int ERROR_222208092 = 222208092;
	public static final int ERROR_222208093 = 222208093;
	public static final int ERROR_222208094 = 222208094;
	public static final int ERROR_222208095 = 222208095;
	public static final int ERROR_222208096 = 222208096;
	public static final int ERROR_222208097 = 222208097;
	public static final int ERROR_222208098 = 222208098;

	public static final int ERROR_222208100 = 222208100;
	public static final int ERROR_222208101 = 222208101;
	public static final int ERROR_222208102 = 222208102;
	public static final int ERROR_222208103 = 222208103;
	public static final int ERROR_222208104 = 222208104;
	public static final int ERROR_222208105 = 222208105;
	public static final int ERROR_222208106 = 222208106;
	public static final int ERROR_222208107 = 222208107;
	public static final int ERROR_222208108 = 222208108;
	public static final int ERROR_222208109 = 222208109;

	public static final int ERROR_222208110 = 222208110;
	public static final int ERROR_222208111 = 222208111;
	public static final int ERROR_222208112 = 222208112;
	public static final int ERROR_222208113 = 222208113;
	public static final int ERROR_222208114 = 222208114;
	public static final int ERROR_222208115 = 222208115;
	public static final int ERROR_222208116 = 222208116;
	public static final int ERROR_222208117 = 222208117;
	public static final int ERROR_222208118 = 222208118;
	public static final int ERROR_222208119 = 222208119;

	public static final int ERROR_222208150 = 222208150;
	public static final int ERROR_222208151 = 222208151;
	public static final int ERROR_222208152 = 222208152;

	public static final int ERROR_222208200 = 222208200;
	public static final int ERROR_222208201 = 222208201;
	public static final int ERROR_222208202 = 222208202;
	public static final int ERROR_222208203 = 222208203;
	public static final int ERROR_222208204 = 222208204;
	public static final int ERROR_222208205 = 222208205;
	public static final int ERROR_222208206 = 222208206;
	public static final int ERROR_222208207 = 222208207;
	public static final int ERROR_222208208 = 222208208;
	public static final int ERROR_222208209 = 222208209;

	public static final int ERROR_222208210 = 222208210;
	public static final int ERROR_222208211 = 222208211;
	public static final int ERROR_222208212 = 222208212;
	public static final int ERROR_222208213 = 222208213;
	public static final int ERROR_222208214 = 222208214;
	/**
	 * ERROR_222208215_ALT, on the next line, shares this value. The two are interchangeable for
	 * formatMessage and getSqlState but cannot both be case labels in the same switch.
	 */
	public static final int ERROR_222208215 = 222208215;
	// Alias for 222208215
	public static final int ERROR_222208215_ALT = 222208215;
	public static final int ERROR_222208216 = 222208216;
	public static final int ERROR_222208217 = 222208217;
	public static final int ERROR_222208218 = 222208218;
	public static final int ERROR_222208219 = 222208219;

	public static final int ERROR_222208220 = 222208220;
	public static final int ERROR_222208221 = 222208221;

	public static final int ERROR_222208222 = 222208222;
	public static final int ERROR_222208223 = 222208223;
	public static final int ERROR_222208224 = 222208224;
	public static final int ERROR_222208225 = 222208225;

	public static final int ERROR_222208226 = 222208226;
	public static final int ERROR_222208227 = 222208227;
	public static final int ERROR_222208228 = 222208228;
	public static final int ERROR_222208229 = 222208229;
	public static final int ERROR_222208230 = 222208230;

	public static final int ERROR_222208231 = 222208231;

	public static final int ERROR_222208250 = 222208250;
	public static final int ERROR_222208251 = 222208251;
	public static final int ERROR_222208252 = 222208252;
	public static final int ERROR_222208253 = 222208253;
	public static final int ERROR_222208254 = 222208254;
	public static final int ERROR_222208255 = 222208255;
	public static final int ERROR_222208256 = 222208256;
	public static final int ERROR_222208257 = 222208257;
	public static final int ERROR_222208258 = 222208258;
	public static final int ERROR_222208259 = 222208259;

	public static final int ERROR_222208300 = 222208300;

// Alias for 222206718
	public static final int ERROR_222206718_ALT = 222206718;
	
	public static final int ERROR_222208500 = 222208500;

	public static final int ERROR_222208502 = 222208502;
	public static final int ERROR_222208503 = 222208503;
	public static final int ERROR_222208504 = 222208504;
	public static final int ERROR_222208505 = 222208505;
	public static final int ERROR_222208506 = 222208506;
	public static final int ERROR_222208507 = 222208507;
	public static final int ERROR_222208508 = 222208508;

	public static final int ERROR_222208521 = 222208521;
	public static final int ERROR_222208522 = 222208522;
	public static final int ERROR_222208523 = 222208523;
	public static final int ERROR_222208525 = 222208525;
	public static final int ERROR_222208527 = 222208527;
	public static final int ERROR_222208529 = 222208529;
	public static final int ERROR_222208530 = 222208530;

	public static final int ERROR_222208531 = 222208531;
	public static final int ERROR_222208532 = 222208532;
	public static final int ERROR_222208533 = 222208533;
	public static final int ERROR_222208534 = 222208534;

// Alias for 222207016
	public static final int ERROR_222207016_ALT = 222207016;

	public static final int ERROR_222208536 = 222208536;
	public static final int ERROR_222208537 = 222208537;
	public static final int ERROR_222208538 = 222208538;
	public static final int ERROR_222208539 = 222208539;

	public static final int ERROR_222208540 = 222208540;
	public static final int ERROR_222208541 = 222208541;
	public static final int ERROR_222208542 = 222208542;

// Alias for 222207016
	public static final int ERROR_222207016_ALT2 = 222207016;

	public static final int ERROR_222208550 = 222208550;
	public static final int ERROR_222208552 = 222208552;
	public static final int ERROR_222208553 = 222208553;
	public static final int ERROR_222208554 = 222208554;
	public static final int ERROR_222208555 = 222208555;
	public static final int ERROR_222208556 = 222208556;
	public static final int ERROR_222208557 = 222208557;

	public static final int ERROR_222208558 = 222208558;

	public static final int ERROR_222208570 = 222208570;
	public static final int ERROR_222208571 = 222208571;
	public static final int ERROR_222208572 = 222208572;
	public static final int ERROR_222208573 = 222208573;
	public static final int ERROR_222208575 = 222208575;

	public static final int ERROR_222208576 = 222208576;
	public static final int ERROR_222208577 = 222208577;
	public static final int ERROR_222208578 = 222208578;
	public static final int ERROR_222208579 = 222208579;

	public static final int ERROR_222208580 = 222208580;
	public static final int ERROR_222208581 = 222208581;
	public static final int ERROR_222208582 = 222208582;
	public static final int ERROR_222208583 = 222208583;
	public static final int ERROR_222208584 = 222208584;
	public static final int ERROR_222208585 = 222208585;
	
	public static final int ERROR_222208600 = 222208600;
	public static final int ERROR_222208601 = 222208601;
	public static final int ERROR_222208602 = 222208602;
	public static final int ERROR_222208603 = 222208603;
	public static final int ERROR_222208604 = 222208604;
	public static final int ERROR_222208605 = 222208605;
	public static final int ERROR_222208606 = 222208606;
	public static final int ERROR_222208607 = 222208607;
	public static final int ERROR_222208608 = 222208608;
	public static final int ERROR_222208609 = 222208609;

	public static final int ERROR_222208610 = 222208610;
	public static final int ERROR_222208611 = 222208611;
	public static final int ERROR_222208612 = 222208612;
	public static final int ERROR_222208613 = 222208613;
	public static final int ERROR_222208614 = 222208614;
	public static final int ERROR_222208615 = 222208615;
	public static final int ERROR_222208616 = 222208616;
	public static final int ERROR_222208617 = 222208617;

	public static final int ERROR_222208650 = 222208650;
	public static final int ERROR_222208651 = 222208651;
	public static final int ERROR_222208652 = 222208652;
	public static final int ERROR_222208653 = 222208653;
	public static final int ERROR_222208654 = 222208654;
	public static final int ERROR_222208655 = 222208655;
	public static final int ERROR_222208656 = 222208656;
	public static final int ERROR_222208657 = 222208657;
	public static final int ERROR_222208658 = 222208658;
	public static final int ERROR_222208659 = 222208659;

	public static final int ERROR_222208660 = 222208660;
	public static final int ERROR_222208661 = 222208661;
	public static final int ERROR_222208662 = 222208662;
	public static final int ERROR_222208663 = 222208663;
	public static final int ERROR_222208664 = 222208664;
	public static final int ERROR_222208665 = 222208665;
	public static final int ERROR_222208666 = 222208666;
	public static final int ERROR_222208667 = 222208667;
	public static final int ERROR_222208668 = 222208668;
	public static final int ERROR_222208669 = 222208669;

	public static final int ERROR_222208670 = 222208670;
	public static final int ERROR_222208671 = 222208671;

	public static final int ERROR_222208700 = 222208700;
	public static final int ERROR_222208701 = 222208701;
	public static final int ERROR_222208702 = 222208702;

	public static final int ERROR_222208710 = 222208710;
	public static final int ERROR_222208711 = 222208711;
	public static final int ERROR_222208712 = 222208712;
	public static final int ERROR_222208713 = 222208713;
	public static final int ERROR_222208714 = 222208714;
	public static final int ERROR_222208715 = 222208715;

	public static final int ERROR_222208716 = 222208716;
	public static final int ERROR_222208717 = 222208717;
	public static final int ERROR_222208718 = 222208718;
	public static final int ERROR_222208719 = 222208719;

	public static final int ERROR_222208720 = 222208720;
	public static final int ERROR_222208721 = 222208721;
	public static final int ERROR_222208722 = 222208722;
	public static final int ERROR_222208723 = 222208723;
	public static final int ERROR_222208724 = 222208724;
	public static final int ERROR_222208725 = 222208725;
	public static final int ERROR_222208726 = 222208726;
	public static final int ERROR_222208727 = 222208727;
	public static final int ERROR_222208728 = 222208728;

	public static final int ERROR_222208729 = 222208729;
	public static final int ERROR_222208730 = 222208730;
	public static final int ERROR_222208731 = 222208731;
	public static final int ERROR_222208732 = 222208732;
	public static final int ERROR_222208733 = 222208733;
	public static final int ERROR_222208734 = 222208734;
	public static final int ERROR_222208735 = 222208735;
	public static final int ERROR_222208736 = 222208736;
	public static final int ERROR_222208737 = 222208737;

	/**
	 * wrapSQLExceptionWithContext uses this ID's text in place of a driver message that carries
	 * rowFoundMarker together with rowFoundErrorCode. It is formatted with null arguments, so the
	 * stored pattern is used exactly as written.
	 */
	public static final int ERROR_222208738 = 222208738;

	public static final int ERROR_222208800 = 222208800;
	public static final int ERROR_222208801 = 222208801;
	public static final int ERROR_222208802 = 222208802;
	public static final int ERROR_222208803 = 222208803;
	public static final int ERROR_222208804 = 222208804;

	public static final int ERROR_222208805 = 222208805;
	public static final int ERROR_222208806 = 222208806;
	public static final int ERROR_222208807 = 222208807;
	public static final int ERROR_222208808 = 222208808;
	public static final int ERROR_222208809 = 222208809;

	public static final int ERROR_222208810 = 222208810;
	public static final int ERROR_222208811 = 222208811;
	public static final int ERROR_222208812 = 222208812;
	public static final int ERROR_222208813 = 222208813;
	public static final int ERROR_222208814 = 222208814;

	public static final int ERROR_222208815 = 222208815;
	public static final int ERROR_222208816 = 222208816;
	public static final int ERROR_222208817 = 222208817;
	public static final int ERROR_222208818 = 222208818;
	public static final int ERROR_222208819 = 222208819;

	public static final int ERROR_222208820 = 222208820;
	public static final int ERROR_222208821 = 222208821;
	public static final int ERROR_222208822 = 222208822;
	public static final int ERROR_222208823 = 222208823;
	public static final int ERROR_222208824 = 222208824;

	public static final int ERROR_222208825 = 222208825;
	public static final int ERROR_222208826 = 222208826;
	public static final int ERROR_222208827 = 222208827;
	public static final int ERROR_222208828 = 222208828;
	public static final int ERROR_222208829 = 222208829;

	public static final int ERROR_222208830 = 222208830;
	public static final int ERROR_222208831 = 222208831;
	/**
	 * Same value as ERROR_222208831 on the line above, so both names map to one bundle entry and
	 * one SQL state.
	 */
	public static final int ERROR_222208831_ALT = 222208831;
	
	public static final int ERROR_222208832 = 222208832;
	public static final int ERROR_222208833 = 222208833;

	public static final int ERROR_222208999 = 222208999;

	public static final int ERROR_222209000 = 222209000;
	public static final int ERROR_222209001 = 222209001;
	public static final int ERROR_222209002 = 222209002;
	public static final int ERROR_222209003 = 222209003;
	public static final int ERROR_222209004 = 222209004;

	public static final int ERROR_222209005 = 222209005;
	public static final int ERROR_222209006 = 222209006;
	public static final int ERROR_222209007 = 222209007;
	public static final int ERROR_222209008 = 222209008;
	public static final int ERROR_222209009 = 222209009;

	public static final int ERROR_222209010 = 222209010;
	public static final int ERROR_222209011 = 222209011;
	public static final int ERROR_222209012 = 222209012;
	public static final int ERROR_222209013 = 222209013;
	public static final int ERROR_222209014 = 222209014;

	public static final int ERROR_222209015 = 222209015;
	public static final int ERROR_222209016 = 222209016;
	public static final int ERROR_222209017 = 222209017;
	public static final int ERROR_222209018 = 222209018;
	public static final int ERROR_222209019 = 222209019;

	public static final int ERROR_222209020 = 222209020;
	public static final int ERROR_222209021 = 222209021;
	public static final int ERROR_222209022 = 222209022;
	public static final int ERROR_222209023 = 222209023;
	public static final int ERROR_222209024 = 222209024;

	public static final int ERROR_222209025 = 222209025;
	public static final int ERROR_222209026 = 222209026;
	public static final int ERROR_222209027 = 222209027;
	public static final int ERROR_222209028 = 222209028;
	public static final int ERROR_222209029 = 222209029;

	public static final int ERROR_222209030 = 222209030;
	public static final int ERROR_222209031 = 222209031;
	public static final int ERROR_222209032 = 222209032;

	/**
	 * These are declared after the 2222090xx block, but declaration order has no effect; only the
	 * values matter for lookup.
	 */
	public static final int ERROR_222208401 = 222208401;
	public static final int ERROR_222208402 = 222208402;
	public static final int ERROR_222208403 = 222208403;
	public static final int ERROR_222208404 = 222208404;
	public static final int ERROR_222208405 = 222208405;

	public static final int ERROR_222208406 = 222208406;
	public static final int ERROR_222208407 = 222208407;
	public static final int ERROR_222208408 = 222208408;
	public static final int ERROR_222208409 = 222208409;
	public static final int ERROR_222208410 = 222208410;

	public static final int ERROR_222208411 = 222208411;
	public static final int ERROR_222208412 = 222208412;
	public static final int ERROR_222208413 = 222208413;
	public static final int ERROR_222208414 = 222208414;
	public static final int ERROR_222208415 = 222208415;
	public static final int ERROR_222208416 = 222208416;

	public static final int ERROR_222208419 = 222208419;

	public static final int ERROR_222208420 = 222208420;
	public static final int ERROR_222208421 = 222208421;
	public static final int ERROR_222208422 = 222208422;
	public static final int ERROR_222208423 = 222208423;
	public static final int ERROR_222208424 = 222208424;
	public static final int ERROR_222208425 = 222208425;
	
	/**
	 * A two-element array: cloudPrefix first, then a notice sentence beginning with one space. The
	 * alternate version below differs only in that leading whitespace.
	 */
	private static final String[] cloudUpgradeMessage = new String[] { cloudPrefix, " If you would like to continue to use Skyline Connect, please login to www.skylineconnect.example and click Upgrade Plan to select and upgrade your subscription. Thank you again for using Acme Skyline Connect." };
	/**
	 * Returns the same static array object on every call, not a copy, so every caller shares its
	 * contents.
	 */
	public static String[] getUpgradeNotice() { return cloudUpgradeMessage;}
	
	// Same as above but with 2 spaces before the "If"
	private static final String[] cloudUpgradeMessageAlt = new String[] { cloudPrefix, "  If you would like to continue to use Skyline Connect, please login to www.skylineconnect.example and click Upgrade Plan to select and upgrade your subscription. Thank you again for using Acme Skyline Connect." };	
	/**
	 * Shares its single static array with every caller, just as getUpgradeNotice does.
	 */
	public static String[] getUpgradeNoticeAlt() { return cloudUpgradeMessageAlt;}

	/**
	 * Prefixed like the upgrade notices. Its sentence starts with two spaces, while
	 * contactServiceText starts with one and has no prefix element.
	 */
	private static final String[] contactServiceMessage = new String[] { cloudPrefix, "  Contact Acme Customer Service for assistance." };	
	public static String[] getContactSupportMessage() { return contactServiceMessage;}
	
	/**
	 * A single element with no cloudPrefix entry. It is returned as the shared static array by
	 * getContactSupportText.
	 */
	private static final String[] contactServiceText = new String[] { " Contact Acme Customer Service for assistance." };
	public static String[] getContactSupportText() { return contactServiceText;}
	
	/**
	 * Protected and without a getter, so subclasses and code in this package read it directly.
	 * Like the other notice arrays, it puts cloudPrefix first.
	 */
	protected static final String[] driverDownloadMessage = new String[] { cloudPrefix, " Please go to www.skylineconnect.example to download the latest driver." };
	
	/**
	 * wrapSQLExceptionWithContext replaces a link's text only when the parsed text contains this
	 * substring and the link's error code equals rowFoundErrorCode as well. Either condition alone
	 * leaves the text unchanged.
	 */
	private static final String rowFoundMarker = "row found for <INPUT.rest>";
	private static final int rowFoundErrorCode = -9151;
	
	/**
	 * Loaded once by the constructor and never reassigned; getMessageText is its only reader.
	 */
	private final ResourceBundle messageBundle;
	
	/**
	 * Starts true. When false, logMessageException returns without touching the thread context,
	 * which silences logMessage, logErrorException and the logging in writeSQLExceptionWithCodes
	 * for this instance.
	 */
	private boolean logging = true;
	
	/**
	 * Create an ErrorManager to write messages and convert driver exceptions to ServiceExceptions.
	 */
	ErrorManager () {
		// ResourceBundle.getBundle uses the default locale and throws MissingResourceException
		// when no bundle with this base name exists. Construction then fails instead of producing
		// an instance without messages.
		messageBundle = ResourceBundle.getBundle ("com.ellefen.cloudservice.servlets.LocalMessages");
	}

	/**
	 * Write a single error message to the output stream.
	 * @param messageId numeric ID for the error message; also uniquely determines SQL state and low-level (JDBC) error code embedded in the message.
	 * @param messageText text to insert into the message
	 * @param dataSink where the error is being written
	 * @throws IOException if writing fails
	 */
	public void writeMessage (int messageId, String messageText, MessageOutput dataSink) throws IOException {
		// messageText becomes argument {0}. A pattern that also refers to {1} keeps that
		// placeholder literally, since MessageFormat leaves unmatched indexes as written. The
		// message is logged before writeTo, so it is logged even when writing throws IOException.
		ErrorMessage errMsg = buildMessage (messageId, new Object[] { messageText });
		logMessage (errMsg);
		errMsg.writeTo (dataSink);
	}

	/**
	 * Write a single error message to the output stream.
	 * @param messageId numeric ID for the error message; also uniquely determines SQL state and low-level (JDBC) error code embedded in the message.
	 * @param messageArgs Array of arguments to insert into the message text
	 * @param dataSink where the error is being written
	 * @throws IOException if writing fails
	 */
	public void writeMessageWithArgs (int messageId, Object[] messageArgs, MessageOutput dataSink) throws IOException {
		// messageArgs goes to MessageFormat unchanged. A null array leaves the bundle pattern
		// unprocessed, as writeMessageId does, and the error code is the message ID itself.
		ErrorMessage errMsg = buildMessage (messageId, messageArgs);
		logMessage (errMsg);
		errMsg.writeTo (dataSink);
	}

	/**
	 * Write a single error message to the output stream with default text.
	 * @param messageId numeric ID for the error message; also uniquely determines SQL state and low-level (JDBC) error code embedded in the message.
	 * @param dataSink where the error is being written
	 * @throws IOException if writing fails
	 */
	public void writeMessageId (int messageId, MessageOutput dataSink) throws IOException {
		// With null args, formatMessage returns the bundle pattern unprocessed, so any {0}
		// placeholder and any doubled single quote reach the client exactly as stored.
		ErrorMessage errMsg = buildMessage (messageId, null);
		logMessage (errMsg);
		errMsg.writeTo (dataSink);
	}

	/**
	 * Write a ServiceException chain to the output stream.
	 * @param serviceEx_in ServiceException with nextException defined.
	 * @param dataSink where the error is being written
	 * @throws IOException if writing fails
	 */
	public void writeExceptionChain (ServiceException serviceEx_in, MessageOutput dataSink) throws IOException {
		// One ErrorMessage serves every link. copyErrorFields overwrites all six fields it sets on
		// each pass, so nothing from one link leaks into the next. Unlike
		// writeSQLExceptionWithCodes, this path logs nothing.
		ErrorMessage errMsg = new ErrorMessage (5);

		ServiceException serviceEx = serviceEx_in;
		// The do-while writes the first link before any null test, so serviceEx_in must not be
		// null. The cast on each getNextException result means every link in the chain must be a
		// ServiceException.
		do {
			copyErrorFields (serviceEx, errMsg);
			errMsg.writeTo (dataSink);
			serviceEx = (ServiceException) serviceEx.getNextException ();
		} while (serviceEx != null);
	}

	/**
	 * Write a ServiceException chain to the output stream with SQL state 01000.
	 * @param serviceEx_in ServiceException with nextException defined.
	 * @param dataSink where the error is being written
	 * @throws IOException if writing fails
	 */
	public void writeExceptionChainWithState (ServiceException serviceEx_in, MessageOutput dataSink) throws IOException {
		// This walks the chain the same way as writeExceptionChain, but the ErrorMessage is built
		// with 6 instead of 5 and each link's SQL state is replaced after copying.
		ErrorMessage errMsg = new ErrorMessage (6);

		ServiceException serviceEx = serviceEx_in;
		do {
			// Setting the state after copyErrorFields is what makes every link go out as 01000,
			// errors included. Reversing the two calls would let each link's own state through.
			copyErrorFields (serviceEx, errMsg);
			// The following overrides the SQL state set by copyErrorFields
			errMsg.setSqlState ("01000");
			errMsg.writeTo (dataSink);
			serviceEx = (ServiceException) serviceEx.getNextException ();
		} while (serviceEx != null);
	}

	/**
	 * Passes 0 as both message ID and secondary code, so every written link carries those zeros.
	 */
	public void writeSQLException (SQLException sqlException, MessageOutput dataSink) throws IOException {
		writeSQLExceptionWithCodes (sqlException, 0, 0, dataSink);
	}
	/**
	 * Write an SQLException chain to the output stream.
	 * @param sqlEx_in SQLException with nextException defined.
	 * @param msgId_in 
	 * @param errCode_in 
	 * @param dataSink where the error is being written
	 * @throws IOException if writing fails
	 */
	public void writeSQLExceptionWithCodes (SQLException sqlEx_in, int msgId_in, int errCode_in, MessageOutput dataSink) throws IOException {
		// The message ID and secondary code are set once, before the loop, and stay the same for
		// every link. The text, error code, state and type are reset on each pass.
		ErrorMessage errMsg = new ErrorMessage (5);

		SQLException sqlEx = sqlEx_in;
		errMsg.setMessageId (msgId_in);
		errMsg.setSecondaryCode (errCode_in);
		do {
			String  messageText = sqlEx.getMessage ();
			// A link whose message is null skips parsing, so its type stays 0 and the null text is
			// written as is.
			int typeId = 0;
			if (messageText != null) {
				// Removes a leading run of two or more bracketed groups. For "[A][B] lost", the
				// text becomes " lost" and the type 2; a single group leaves both text and type 0
				// unchanged.
				MessageParser parsedMsg = new MessageParser (messageText);
				messageText = parsedMsg.getMessageText ();
				typeId = parsedMsg.getErrorType ();
			}

			errMsg.setMessageText (messageText);
			errMsg.setErrorCode (sqlEx.getErrorCode ());
			errMsg.setSqlState (sqlEx.getSQLState ());
			errMsg.setErrorType (typeId);
			// Each link is logged with its getCause chain before it is written. With logging off,
			// the write still happens.
			logMessageException (errMsg, sqlEx.getCause ());
			errMsg.writeTo (dataSink);
			// This follows the driver's getNextException chain; getCause chains are only logged,
			// never written.
			sqlEx = sqlEx.getNextException ();
		} while (sqlEx != null);
	}

	/**
	 * Create a ServiceException chain from an SQLException chain.
	 * @param e source SQLException.
	 * @return ServiceException version, possibly including in-lined type information
	 */
	public ServiceException wrapSQLException (SQLException e) {
		// With no source, the server-name masking step is skipped, and the message ID and
		// secondary code are 0 on every link.
		return wrapSQLExceptionWithContext (e, null, 0, 0);
	}
	
	/**
	 * Builds one ServiceException per SQLException link, in the same order: top keeps the head to
	 * return, and last keeps the tail for appending. The do-while reads e before testing it, so e
	 * must not be null, and the parameter itself is advanced along the chain.
	 */
	public ServiceException wrapSQLExceptionWithContext (SQLException e, ServiceSource src, int msgId, int errCode) {
		ServiceException top = null;
		ServiceException last = null;

		do {
			String messageText = e.getMessage ();
			int errorCode = e.getErrorCode ();
			int typeId = 0;
			if (messageText != null) {
				MessageParser parsedMsg = new MessageParser (messageText);
				messageText = parsedMsg.getMessageText ();
				// A link with code -9151 whose stripped text contains rowFoundMarker gets the
				// ERROR_222208738 text instead, unformatted. The test runs on the text after the
				// bracket prefix has been removed, so a prefix cannot hide the marker.
				if (errorCode == rowFoundErrorCode && messageText.contains (rowFoundMarker)) {
					messageText = formatMessage (ERROR_222208738, null);
				}
				// A link that is already a ServiceException keeps its own error type; any other
				// link takes the type found in the bracket prefix. Both still use the stripped
				// text.
				typeId = (e instanceof ServiceException ? ((ServiceException) e).getErrorType () : parsedMsg.getErrorType ());
			}
			String sqlState = e.getSQLState ();
			// SQL states beginning with 08 form the standard connection-exception class. Only
			// those links have the configured ServerName masked, and only when a source was given
			// and both state and text are non-null.
			if (src != null && sqlState != null && messageText != null && sqlState.startsWith ("08")) {
				// A source without a ServerName property leaves the text unmasked.
				String serverToMask = src.getProperties ().getProperty ("ServerName");
				if (serverToMask != null) {
					String msg = messageText;

					// \Q and \E make the server name match literally, even with regex
					// metacharacters, and the optional group also takes a :port suffix. Example:
					// ServerName "srv" turns "no route to srv:9000" into "no route to ******".
					// Every occurrence is replaced.
					messageText = messageText.replaceAll ("\\Q" + serverToMask + "\\E(:[0-9]+)?", "******");
					// The masking is traced only when the text actually changed and finest detail
					// is enabled. The trace records the original exception, whose own message is
					// unchanged.
					if (!messageText.equals (msg)) {
						ThreadLocalContext tlc = Environment.getThreadLocalContext ();
						if (tlc.isFinest ()) {
							tlc.beginMessage ("Modified error message to mask server name");
							tlc.appendException ("exception", e);
						}
					}
				}
			}
			// msgId and errCode are copied onto every link, alongside the link's own state, code
			// and type.
			ServiceException se = new ServiceException (messageText, sqlState, errorCode, typeId, msgId, errCode);
			// Each new link is logged with the source SQLException as its cause, so the driver's
			// getCause chain appears in the log.
			logErrorException (se, e);
			// The first link becomes the head; each later one is attached to the previous tail,
			// keeping the source order.
			if (top == null) top = se; else last.setNextException (se);
			last = se;
			e = e.getNextException ();
		} while (e != null);

		return top;
	}

	/**
	 * Create a ServiceException with the associated message ID and a cause.
	 * @param messageId message (code) with sufficient info for correct SQL State and other exception details
	 * @param cause the throwable that triggered this error, if applicable
	 * @return a ServiceException for the specified message, which may be thrown or included in the exception chain for return ultimately to the client.  This handles nested warnings and errors.
	 */
	public ServiceException createError (int messageId, Throwable cause) {
		// The cause's toString, or "no-exception" when the cause is null, becomes {0}. A call
		// whose argument's static type is Exception resolves to createError(int, Exception)
		// instead, because Java picks the most specific overload, so this one serves other
		// Throwables.
		String messageText = cause != null ? cause.toString () : "no-exception";
		messageText = formatMessage (messageId, new Object[] { messageText });

		String sqlState = getSqlState (messageId);

		// Errors pass 4 here, where createWarning passes 1. The SQL state comes from getSqlState
		// in both families.
		ServiceException se = new ServiceException (messageText, sqlState, messageId, 4);
		logErrorException (se, cause);

		return se;
	}

	/**
	 * Create a ServiceException with the associated message ID and optional text.
	 * @param messageId message (code) with sufficient info for correct SQL State and other exception details
	 * @param text description of the cause of this error 
	 * @param cause the throwable that triggered this error, if applicable
	 * @return a ServiceException for the specified message, which may be thrown or included in the exception chain for return ultimately to the client.  This handles nested warnings and errors.
	 */
	public ServiceException createError (int messageId, String text, Throwable cause) {
		// text becomes {0}, and the cause's toString, or "no-exception", becomes {1}. A pattern
		// with only {0} leaves the cause out of the text, though it is still logged.
		String messageText = formatMessage (messageId, new Object[] { text, cause != null ? cause.toString () : "no-exception" });

		String sqlState = getSqlState (messageId);

		ServiceException se = new ServiceException (messageText, sqlState, messageId, 4);
		logErrorException (se, cause);

		return se;
	}

	/**
	 * Create a ServiceException with the associated message ID.
	 * @param messageId message (code) with sufficient info for correct SQL State and other exception details
	 * @return a ServiceException for the specified message, which may be thrown or included in the exception chain for return ultimately to the client.  This handles nested warnings and errors.
	 */
	public ServiceException createError (int messageId) {
		// emptyArgs is a one-element array, so the pattern still goes through MessageFormat, which
		// resolves quotes and fills {0} with that element. An untyped null second argument matches
		// the String, Object[] and Exception overloads alike, so createError(id, null) does not
		// compile without a cast.
		String messageText = formatMessage (messageId, emptyArgs);

		String sqlState = getSqlState (messageId);

		ServiceException se = new ServiceException (messageText, sqlState, messageId, 4);
		logErrorException (se, (Throwable) null);

		return se;
	}

	/**
	 * Create a ServiceException with the associated message ID and optional text.
	 * @param messageId message (code) with sufficient info for correct SQL State and other exception details
	 * @param text description of the cause of this error 
	 * @return a ServiceException for the specified message, which may be thrown or included in the exception chain for return ultimately to the client.  This handles nested warnings and errors.
	 */
	public ServiceException createError (int messageId, String text) {
		// text becomes {0}. A null text is rendered by MessageFormat as the word "null" rather
		// than failing.
		String messageText = formatMessage (messageId, new Object[] { text });

		String sqlState = getSqlState (messageId);

		ServiceException se = new ServiceException (messageText, sqlState, messageId, 4);
		logErrorException (se, (Throwable) null);

		return se;
	}

	/**
	 * Create a ServiceException with the associated message ID and optional reason.
	 * @param messageId message (code) with sufficient info for correct SQL State and other exception details
	 * @param cause the exception that triggered this error
	 * @return ServiceException for the specified message, which may be thrown or included in the exception chain for return ultimately to the client.  This handles nested warnings and errors.
	 */
	public ServiceException createError (int messageId, Exception cause) {
		// Here the cause is only logged, never written into the text, unlike createError(int,
		// Throwable), which puts its toString into {0}.
		String messageText = formatMessage (messageId, emptyArgs);
		String sqlState = getSqlState (messageId);

		ServiceException se = new ServiceException (messageText, sqlState, messageId, 4);
		logErrorException (se, cause);

		return se;
	}
	
	/**
	 * Create a ServiceException with the associated message ID and optional reason.
	 * @param messageId message (code) with sufficient info for correct SQL State and other exception details
	 * @param args User-defined arguments to insert into message
	 * @return ServiceException for the specified message, which may be thrown or included in the exception chain for return ultimately to the client.  This handles nested warnings and errors.
	 */
	public ServiceException createError (int messageId,  Object[] args) {
		// args go to MessageFormat unchanged; a null array returns the pattern unprocessed.
		String messageText = formatMessage (messageId, args);
		String sqlState = getSqlState (messageId);

		ServiceException se = new ServiceException (messageText, sqlState, messageId, 4);
		logErrorException (se, (Throwable) null);

		return se;
	}
	
	/**
	 * Create an error with the associated message ID, its arguments and the exception that caused it.
	 */
	public ServiceException createError (int messageId,  Object[] messageArgs, Exception cause) {
		// The caller's arguments build the text, and the cause is used only for the log entries.
		String msgText = formatMessage (messageId, messageArgs);

		String sqlState = getSqlState (messageId);
		ServiceException se = new ServiceException (msgText, sqlState, messageId, 4);
		logErrorException (se, cause);

		return se;
	}

	/**
	 * Create a warning with the associated message ID and optional text.
	 * @param messageId numeric ID for the warning; also uniquely determines SQL state and low-level (JDBC) code embedded in the message.
	 * @param messageText description of the cause of this warning (to substitute in the message)
	 * @return a JDBC SQLWarning or subclass for the specified message, which may be thrown or included in the exception chain.  This handles nested warnings and errors.
	 */
	public ServiceException createWarning (int messageId, String messageText) {
		// Delegates to createWarning(int, Object[]) with messageText as {0}, so no cause is
		// logged.
		return createWarning (messageId, new Object[] { messageText });
	}

	/**
	 * Create a warning with the associated message ID and optional text.
	 * @param messageId numeric ID for the warning; also uniquely determines SQL state and low-level (JDBC) code embedded in the message.
	 * @param messageText description of the cause of this warning (to substitute in the message)
	 * @param cause the exception that triggered this warning
	 * @return a JDBC SQLWarning or subclass for the specified message, which may be thrown or included in the exception chain.  This handles nested warnings and errors.
	 */
	public ServiceException createWarning (int messageId, String messageText, Exception cause) {
		String msgText;

		// {1} is describeThrowable(cause), which joins an SQLException's next-exception chain. A
		// cause with links "a" and "b" yields "java.sql.SQLException: a; java.sql.SQLException:
		// b". describeThrowable calls toString on cause, so cause must not be null here.
		msgText = formatMessage (messageId, new Object[] { messageText, describeThrowable (cause) });

		String sqlState = getSqlState (messageId);
		ServiceException se = new ServiceException (msgText, sqlState, messageId, 1);
		logErrorException (se, cause);

		return se;
	}

	/**
	 * Create a warning with the associated message ID and optional text.
	 * @param messageId numeric ID for the warning; also uniquely determines SQL state and low-level (JDBC) code embedded in the message.
	 * @param messageArgs Array of arguments for message
	 * @param cause the exception that triggered this warning, if applicable
	 * @return a JDBC SQLWarning or subclass for the specified message, which may be thrown or included in the exception chain.  This handles nested warnings and errors.
	 */
	public ServiceException createWarning (int messageId,  Object[] messageArgs, Exception cause) {
		String msgText;

		// Only the caller's arguments appear in the text; the cause is used for logging.
		msgText = formatMessage (messageId, messageArgs);

		String sqlState = getSqlState (messageId);
		ServiceException se = new ServiceException (msgText, sqlState, messageId, 1);
		logErrorException (se, cause);

		return se;
	}
	
	/**
	 * Create a warning with the associated message ID and optional reason.
	 * @param messageId numeric ID for the warning; also uniquely determines SQL state and low-level (JDBC) code embedded in the message.
	 * @param messageText description of the type of information which caused this warning
	 * @param cause the throwable that triggered this warning
	 * @return a JDBC SQLWarning or subclass for the specified message, which may be thrown or included in the exception chain.  This handles nested warnings and errors.
	 */
	public ServiceException createWarning (int messageId, String messageText, Throwable cause) {

		// This overload is chosen when the cause's static type is Throwable rather than Exception.
		// Unlike the Exception overload, it accepts a null cause, writing "no-exception", and does
		// not expand an SQLException's chain.
		String msgText = formatMessage (messageId, new Object[] { messageText, cause != null ? cause.toString () : "no-exception" });

		String sqlState = getSqlState (messageId);
		ServiceException se = new ServiceException (msgText, sqlState, messageId, 1);
		logErrorException (se, cause);

		return se;
	}

	/**
	 * Create a warning with the associated message ID
	 * @param messageId numeric ID for the warning; also uniquely determines SQL state and low-level (JDBC) code embedded in the message.
	 * @param messageArgs Array of arguments for message
	 * @return a JDBC SQLWarning or subclass for the specified message, which may be thrown or included in the exception chain.  This handles nested warnings and errors.
	 */
	public ServiceException createWarning (int messageId, Object[] messageArgs) {
		String msgText;

		// A null messageArgs leaves the pattern unprocessed; otherwise the array is used as given.
		msgText = formatMessage (messageId, messageArgs);

		String sqlState = getSqlState (messageId);
		ServiceException se = new ServiceException (msgText, sqlState, messageId, 1);
		logErrorException (se, (Throwable) null);

		return se;
	}
	
	/**
	 * Create a warning with the associated message ID and optional reason.
	 * @param messageId numeric ID for the warning; also uniquely determines SQL state and low-level (JDBC) code embedded in the message.
	 * @param cause the exception that triggered this warning
	 * @return a JDBC SQLWarning or subclass for the specified message, which may be thrown or included in the exception chain.  This handles nested warnings and errors.
	 */
	public ServiceException createWarning (int messageId, Throwable cause) {
		// {0} is describeThrowable(cause), so an SQLException chain is flattened into one line.
		// cause must not be null, since describeThrowable dereferences it.
		String messageText = formatMessage (messageId, new Object[] { describeThrowable (cause) });

		String sqlState = getSqlState (messageId);
		ServiceException se = new ServiceException (messageText, sqlState, messageId, 1);
		logErrorException (se, cause);

		return se;
	}

	/**
	 * Create a warning with the associated message ID  
	 * @param messageId numeric ID for the warning; also uniquely determines SQL state and low-level (JDBC) code embedded in the message.
	 * @return a JDBC SQLWarning or subclass for the specified message, which may be thrown or included in the exception chain.  This handles nested warnings and errors.
	 */
	public ServiceException createWarning (int messageId) {

		// Null args make the raw bundle pattern the warning text.
		String messageText = formatMessage (messageId, null);

		String sqlState = getSqlState (messageId);
		ServiceException se = new ServiceException (messageText, sqlState, messageId, 1);
		logErrorException (se, (Throwable) null);

		return se;
	}

	/**
	 * Maps a message ID to the SQL state reported with it. In the ODBC state set, 28000 means
	 * invalid authorization, 08S01 a communication link failure and HYT00 a timeout; everything
	 * else gets the general HY000. Exactly nine IDs have a specific state, so a new ID needs a
	 * case here to get anything else.
	 */
	private String getSqlState (int messageId) {
		switch (messageId) {
			case ERROR_222206001:
			case ERROR_222206007:
			case ERROR_222206020:
			case ERROR_222206047:
			case ERROR_222206049:
			case ERROR_222206050:
			case ERROR_222206051:
				return "28000";
			case ERROR_222206063:
				return "08S01";
			case ERROR_222206137:
				return "HYT00";
			// Any ID not listed, including values that have no constant and alias values, falls
			// back to HY000.
			default:
				return "HY000";
		}
	}

	private String getMessageText (int messageId) throws MissingResourceException {
		// The key is the ID in decimal, e.g. 222206063 becomes "222206063". A missing key throws
		// MissingResourceException, which formatMessage catches.
		return messageBundle.getString (Integer.toString (messageId));
	}

	/**
	 * Look up and format the message text for an ID; a missing message yields an internal error text.
	 * @param messageId
	 * @param args arguments to insert, or null to leave the text unformatted
	 */
	public String formatMessage (int messageId, Object[] args) {
		// Example: pattern "Bad value {0}" with args {"x"} gives "Bad value x". Null args return
		// the pattern unchanged. Pattern "{0} {1}" with args {"x"} gives "x {1}", because
		// MessageFormat leaves placeholders that have no argument.
		String messageText;
		try {
			messageText =  getMessageText (messageId);
		} catch (MissingResourceException m) {
			messageText = "(Internal Error) Message " + messageId + " not found.";
			// Clearing args keeps the fallback text from going through MessageFormat, so it is
			// returned as built, e.g. "(Internal Error) Message 222206001 not found."
			args = null;
		}
		if (args != null) {
			// MessageFormat treats single quotes as escapes, so a stored pattern must double an
			// apostrophe to show one. A malformed pattern makes it throw IllegalArgumentException,
			// which propagates to the caller.
			messageText = MessageFormat.format (messageText, args);
		}
		return messageText;
	}

	@SuppressWarnings ("unused")
	private void logMessage (ErrorMessage e) {
		// Passes no cause, so only the message itself can be logged.
		logMessageException (e, null);		
	}
	@SuppressWarnings ("null")
	private void logMessageException (ErrorMessage e, Throwable cause) {

		// With logging off, nothing is logged, and the thread context is not even fetched.
		if (logging) {
			ThreadLocalContext tlc = Environment.getThreadLocalContext ();

			// Severity 4 marks an error: causes and message are then logged at SEVERE. Any other
			// severity logs the causes at FINE and the message at CONFIG.
			boolean isError = (e.getSeverity () == 4);
			
			// Walks down the getCause chain from cause, giving each throwable its own entry; a
			// null cause skips the walk.
			Throwable thrown = cause;
			while (thrown != null) {
				Level level = isError ? Level.SEVERE : Level.FINE;
				// Each entry checks whether its level is loggable before building any text.
				if (tlc.isLoggable (level)) {
					tlc.beginMessage ("Exception handled:");
					tlc.logAtWithCause (level, thrown);
				}
				thrown = thrown.getCause ();
			}
			// The message is logged after the causes, so cause entries come first in the log.
			Level level = isError ? Level.SEVERE : Level.CONFIG;
			if (tlc.isLoggable (level)) {
				tlc.beginMessage ("exception ");
				// The ErrorMessage writes its own fields into the context's current message before
				// the entry is emitted.
				e.traceTo (tlc);
				tlc.logAt (level);
			}
		}
	}

	/**
	 * Logs only when fine detail is enabled on the context the caller passes. Unlike the other
	 * logging paths, it ignores the logging flag.
	 */
	public void logIOException (ThreadLocalContext trcCtx,  IOException e) {
		if (trcCtx.isFine ()) {
			trcCtx.beginMessage ("IO Exception handled:");
			trcCtx.logFineException (e);
		}
	}

	private void logErrorException (ServiceException e, Throwable cause) {	
		// Converting through toMessage lets exceptions share logMessageException with the write
		// paths; the cause chain is passed along unchanged.
		logMessageException (toMessage (e), cause);
	}

	/**
	 * Copies every field an ErrorMessage receives here. writeExceptionChain relies on all six
	 * being overwritten each time it reuses dst.
	 */
	private void copyErrorFields (ServiceException src, ErrorMessage dst) {
		dst.setMessageText (src.getMessage ());
		dst.setErrorCode (src.getErrorCode ());
		dst.setSqlState (src.getSQLState ());
		dst.setErrorType (src.getErrorType ());
		dst.setMessageId (src.getMessageId ());
		dst.setSecondaryCode (src.getSecondaryCode ());
	}

	private ErrorMessage toMessage (ServiceException se) {
		// A fresh ErrorMessage per call, built with 5 like the plain write paths, so logging never
		// shares state with a message being written.
		ErrorMessage em = new ErrorMessage (5);
		copyErrorFields (se, em);
		return em;
	}

	/**
	 * The message ID also serves as the error code, and the type is always 1. No message ID or
	 * secondary code is set on the result.
	 */
	private ErrorMessage buildMessage (int messageId,  Object[] args) {
		ErrorMessage msg = new ErrorMessage (5);

		String messageText = formatMessage (messageId, args);

		String sqlState = getSqlState (messageId);

		msg.setMessageText (messageText);
		msg.setSqlState (sqlState);
		msg.setErrorCode (messageId);
		msg.setErrorType (1);

		return msg;
	}

	@SuppressWarnings ("null")
	public static String describeThrowable (Throwable t) {
		// Throwable.toString gives the class name, followed by ": " and the message when there is
		// one.
		String baseMessage = t.toString ();

		// Any non-SQLException returns its toString alone; its getCause chain is not included.
		if (!(t instanceof SQLException)) {
			return baseMessage;
		}

		SQLException sqlEx = (SQLException) t;
		SQLException next = null;
		// An SQLException without a next exception also returns toString alone, so only a real
		// chain builds a StringBuilder.
		if (null == (next = sqlEx.getNextException ())) {
			return baseMessage;
		}

		StringBuilder msgBuilder = new StringBuilder (baseMessage);
		// Appends each further link as "; " plus its toString, following getNextException until it
		// returns null.
		while (next != null) {
			msgBuilder.append ("; ").append (next.toString ());
			next = next.getNextException ();
		}

		return msgBuilder.toString ();
	}

/**
 * @return the logging
 */
private boolean isLogging () {
	// Reads the flag that logMessageException checks.
	return logging;
}

/**
 * @param logging the logging to set
 */
private void setLogging (boolean logging) {
	// Setting it false silences logMessageException for this instance only; logIOException is
	// unaffected.
	this.logging = logging;
}


@SuppressWarnings ("null")
public static String formatStackTrace (Class<?> rClass, Exception e) {
	// Output starts with a newline, a space and the class name, then one "\n\tat frame" line per
	// stack element, e.g. "\n com.x.Foo\n\tat A.b(A.java:1)". The exception's message and causes
	// are left out.
	StackTraceElement[] trace = e.getStackTrace ();
	StringBuilder b = new StringBuilder ("\n ");
	b.append (rClass.getName ());
	for (StackTraceElement sTraceLine : trace) {
		b.append ("\n\tat ").append (sTraceLine.toString ());
	}
	return b.toString ();
}

// Convenience references
static final ParseState startState = new StartState ();
/**
 * The parse states hold no data and are shared by every MessageParser. The parser compares against
 * closeBracketState and terminalState by identity, so each must stay a distinct instance.
 */
static final ParseState terminalState  = new TerminalState ();
static final ParseState inBracketState = new InBracketState ();
/**
 * Entered right after a ']'. Its class behaves like StartState, but as a separate object it lets
 * the parser count closed groups.
 */
static final ParseState closeBracketState = new RepeatStartState ();
/**
 * A shared one-element argument array, used by createError(int) and createError(int, Exception) so
 * that MessageFormat still processes the pattern.
 */
static final Object[] emptyArgs = { "" };

/**
 * One step of the bracket-prefix scanner: given the current character, return the state to move
 * to.
 */
static abstract class ParseState {
	abstract ParseState transition (char ch);
}

static class StartState extends ParseState {
	/**
	 * The first character must be '[' to open a group; anything else ends the scan at once with no
	 * groups.
	 */
	ParseState transition (char ch) { return ch != '[' ? terminalState : inBracketState; }
}

static class InBracketState extends ParseState {
	/**
	 * Stays inside a group until ']'. A '[' inside a group does not nest, though the parser still
	 * moves its start index past it.
	 */
	ParseState transition (char ch) { return ch != ']' ? inBracketState : closeBracketState; }
}

static class RepeatStartState extends ParseState {
	/**
	 * Right after a group, another '[' opens the next one; any other character ends the leading
	 * run.
	 */
	ParseState transition (char ch) { return ch != '[' ? terminalState : inBracketState; }
}

static class TerminalState extends ParseState {
	/**
	 * An absorbing end state; the scan loop stops when it is reached.
	 */
	ParseState transition (char ch) { return terminalState; }
}

/**
 * Scans the leading run of back-to-back bracketed groups once, in the constructor, and keeps the
 * resulting type and strip position for the two getters.
 */
public static class MessageParser {
	private final String message;
	/**
	 * Stays 0 unless at least two groups are found before a non-bracket character.
	 */
	private int errorType = 0;
	/**
	 * Index where getMessageText's result begins; 0 means the whole message is returned.
	 */
	private int suffixStart;
	/**
	 * Number of groups closed in the leading run; it decides between type 0, 2 and a name lookup.
	 */
	private int bracketCount;

	public MessageParser (String message) {
		this.message = message;
		
		// parse message to check for known definers: [ONPREMISE SERVER], [CLOUD ACCESSOR], ...
		ParseState state = startState;
		// message must not be null; every caller in this file tests for null before constructing.
		int len = message.length ();
		int ofs = 0;
		int start = 0;
		int end = 0;
		do {
			// If the string ends before a non-bracket character appears, the constructor returns
			// with type 0 and suffixStart 0. A message made only of groups, such as "[A][B][C]",
			// or an empty one, is therefore left unchanged.
			if (ofs == len) return;
			char ch = message.charAt (ofs);
			state = state.transition (ch);
			// Counts each ']' that closes a group.
			if (state == closeBracketState) bracketCount++;
			// end records the latest ']', and start the index just past the latest '['. start is
			// set after ofs advances, which is what makes it skip the bracket.
			if (']' == ch) end = ofs;
			ofs += 1;
			if ('[' == ch) start = ofs;
		} while (state != terminalState);
		
		// the last bracketed name selects the type; an unrecognised name falls back to 3
		if (bracketCount > 2) {
			// With three or more groups, the text between the last '[' and the last ']' is matched
			// without regard to case. Example: "[X][Y][CLOUD CONNECTOR] timeout" gives type 7 and
			// stops on the space at index 23 with ofs 24, so the text is " timeout".
			errorType = typeForName (message.substring (start, end));
			if (-1 == errorType) errorType = 3;
			// ofs has already moved past the character that ended the scan, so ofs - 1 is that
			// character's index and the suffix keeps it.
			suffixStart = ofs - 1;
		} else  if (bracketCount == 2) {
			// Exactly two groups give type 2 without looking at the names: "[X][Y] msg" yields "
			// msg". One group or none leaves type 0 and the full text.
			errorType = 2;
			suffixStart = ofs - 1;
		}
	}

	/**
	 * Parallel arrays: typeNames[i] maps to typeCodes[i], so a new name needs a code at the same
	 * position.
	 */
	static final String[] typeNames = { "ONPREMISE SERVER", "CLOUD ACCESSOR", "CLOUD CONNECTOR" };
	static final int[] typeCodes = { 5, 6, 7 };
	
	private int typeForName (String name) {
		// Linear search that returns -1 when no name matches; the constructor turns -1 into type
		// 3.
		for (int i = 0; i < typeNames.length; i++) {
			if (name.equalsIgnoreCase (typeNames[i])) return typeCodes[i];
		}
		return -1;
	}

	/**
	 * Get the error type found in the bracketed prefix.
	 * @return the type code, 0 if none was found
	 */
	public int getErrorType () {
		// Returns 0 when fewer than two groups led the message or the scan hit the end of the
		// string.
		return errorType;
	}

	/**
	 * Return the message text without the bracketed prefix.
	 * @return the original message, or its part after the bracketed prefix
	 */
	public String getMessageText () {
		// With two or more groups, suffixStart is at least 4 ("[][]x" gives 4), so 0 means nothing
		// was removed.
		return suffixStart == 0 ? message : message.substring (suffixStart);
	}
	
}

}
