/*
 * Holds query templates read from .rq resource files and fills them with concept, predicate and
 * individual terms to produce query text. load() must run before any fill method, because every
 * template field is null until then and both replace and format would throw NullPointerException.
 * The one- to three-term methods substitute named placeholders with String.replace, while the
 * longer methods hand positional arguments to String.format, so those template files must use
 * format specifiers instead of braces. Boolean flags pick the template variant, depending on
 * whether each object is an individual or a class.
 */
package edu.pelvolix.kbs.util;

public class  QueryTemplates {
	protected String mQueryTemplate1;
    protected String mQueryTemplate2a;
    protected String mQueryTemplate2b;
    protected String mQueryTemplate3a;
    protected String mQueryTemplate3b;
    protected String mQueryTemplate4ii;
    protected String mQueryTemplate4oo;
    protected String mQueryTemplate4io;
    protected String mQueryTemplate5iii;
    protected String mQueryTemplate5ooo;
    protected String mQueryTemplate5ioo;
    protected String mQueryTemplate5iio;
    protected String mQueryTemplate6iiii;
    protected String mQueryTemplate6oooo;
    protected String mQueryTemplate6iooo;
    protected String mQueryTemplate6iioo;
    protected String mQueryTemplate6iiio;
    
    
    /**
     * Each file is read whole through Util.getContentEnBloc; calling load again re-reads every
     * file and overwrites all fields.
     */
    public void load() {
        mQueryTemplate1 = Util.getContentEnBloc("templates/query_tmpl1.rq");
        mQueryTemplate2a = Util.getContentEnBloc("templates/query_tmpl2.rq");
        mQueryTemplate2b = Util.getContentEnBloc("templates/query_tmpl2b.rq");
        mQueryTemplate3a = Util.getContentEnBloc("templates/query_tmpl3.rq");
        mQueryTemplate3b = Util.getContentEnBloc("templates/query_tmpl3b.rq");
        
        mQueryTemplate4ii = Util.getContentEnBloc("templates/query_tmpl4_ii.rq");
        mQueryTemplate4oo = Util.getContentEnBloc("templates/query_tmpl4_oo.rq");
        mQueryTemplate4io = Util.getContentEnBloc("templates/query_tmpl4_io.rq");
        
        mQueryTemplate5iii = Util.getContentEnBloc("templates/query_tmpl5_iii.rq");
        mQueryTemplate5ooo = Util.getContentEnBloc("templates/query_tmpl5_ooo.rq");
        mQueryTemplate5ioo = Util.getContentEnBloc("templates/query_tmpl5_ioo.rq");
        mQueryTemplate5iio = Util.getContentEnBloc("templates/query_tmpl5_iio.rq");
        
        mQueryTemplate6iiii = Util.getContentEnBloc("templates/query_tmpl6_iiii.rq");
        mQueryTemplate6oooo = Util.getContentEnBloc("templates/query_tmpl6_oooo.rq");
        mQueryTemplate6iooo = Util.getContentEnBloc("templates/query_tmpl6_iooo.rq");
        mQueryTemplate6iioo = Util.getContentEnBloc("templates/query_tmpl6_iioo.rq");
        mQueryTemplate6iiio = Util.getContentEnBloc("templates/query_tmpl6_iiio.rq");
    }

    /**
     * String.replace substitutes every occurrence of {class}, not just the first, so a template
     * may repeat the placeholder.
     */
    public String fillOneTerm(String concept){
    	return mQueryTemplate1.replace("{class}", concept);
    }
    
    /**
     * The last argument is used either as an individual in {indv} of template 2b or as a class in
     * {obj_class} of template 2a, depending on objectIsIndividual.
     */
    public String fillTwoTerms(boolean objectIsIndividual, String subjConcept, String predRole, String indiv_concept) {
    	if(objectIsIndividual){
    		return mQueryTemplate2b
	        .replace("{subj_class}", subjConcept)
	        .replace("{pred}", predRole)
	        .replace("{indv}", indiv_concept);
    	}
    	else{
    		// Template query2a contains 3 placeholders
    		return mQueryTemplate2a
	        .replace("{subj_class}", subjConcept)
	        .replace("{pred}", predRole)
	        .replace("{obj_class}", indiv_concept);
    	}
    }
    
    
    /**
     * Chooses between templates 3b and 3a with the same flag logic as fillTwoTerms.
     */
    public String fillThreeTermsPred(boolean objectIsIndividual, String subjConcept, String predRole, String indiv_concept) {
    	// predRole: connects between a Geolocation and an Entity
    	//           NOT a data-type predicate!!
    	// concept: a geo-Entity
    	// indiv_concept: Entity as a name or an address
    	
    	if(objectIsIndividual){
    		// e.g., Template query3b
    		//    subj_class is a geo-Entity being linked with object indiv_concept through predicate pred
        
    		return mQueryTemplate3b
	        .replace("{subj_class}", subjConcept)
	        .replace("{pred}", predRole)	//     pred connects between a Geolocation and an Entity
	        .replace("{indv}", indiv_concept);	//     indiv_concept is one or more Entities (object of pred)
    	}
    	else{
    		// Template query3a
    		// 3 placeholders
    		return mQueryTemplate3a
	        .replace("{subj_class}", subjConcept)
	        .replace("{pred}", predRole)
	        .replace("{obj_class}", indiv_concept);
    	}
    }

    
    public String fillThreeTermsTwoPred(boolean objIsInd1, boolean objIsInd2, String subjConcept, String indiv_concept1, String indiv_concept2, String predRole1, String predRole2) {
    	// Template query4ii, query4oo or query4io
    	String template;
    	
    	// The template's format specifiers consume this array in order or by index, so the
    	// subject, then the two objects, then the two predicates must line up with how the
    	// 4-series files reference them.
    	Object args[] = {subjConcept, indiv_concept1, indiv_concept2, predRole1, predRole2};
    	
    	// Both mixed cases map to template 4io, so which object is the individual is not
    	// distinguished: flags (false, true) give the same template as (true, false).
    	if(objIsInd1 && objIsInd2)
    		template = mQueryTemplate4ii;
    	else if(!objIsInd1 && !objIsInd2){
    		template = mQueryTemplate4oo;
    	}
    	else{
    		template = mQueryTemplate4io;
    	}
    	
    	// String.format throws an IllegalFormatException if the template needs more arguments than
    	// the array holds, ignores extra arguments, and treats any literal percent sign in the
    	// template as a specifier unless it is written as %%.
    	return String.format(template, args);
    }
    
    
    public String fillFourTermsNoPred(boolean objIsInd1, boolean objIsInd2, boolean objIsInd3, String subjConcept, String indiv_concept1, String indiv_concept2, String indiv_concept3, String predRole1, String predRole2, String predRole3) {
    	// Only the number of individual objects matters, not their positions: flags (false, true,
    	// true) give a count of 2 and template 5iio, the same as (true, true, false).
    	int indivCount = 0;
    	
    	// Template query5iii, query5iio, query5ioo, query5ooo
    	String template;
    	// Seven slots: the subject at 0, the three objects at 1 to 3, the three predicates at 4 to
    	// 6.
    	Object args[] = new Object[7];
    	
    	args[0] = subjConcept;
    	args[1] = indiv_concept1;
    	args[2] = indiv_concept2;
    	args[3] = indiv_concept3;
    	args[4] = predRole1;
    	args[5] = predRole2;
    	args[6] = predRole3;
    	
    	if(objIsInd1)indivCount++;
    	if(objIsInd2)indivCount++;
    	if(objIsInd3)indivCount++;
    	
    	if(indivCount == 3){
    		template = mQueryTemplate5iii;
    	}
    	else if(indivCount == 2){
    		template = mQueryTemplate5iio;
    	}
    	else if(indivCount == 1){
    		template = mQueryTemplate5ioo;
    	}
    	else{
    		template = mQueryTemplate5ooo;
    	}
    	
    	return String.format(template, args);
    }
    
    public String fillFiveTermsNoPred(boolean objIsInd1, boolean objIsInd2, boolean objIsInd3, boolean objIsInd4, String subjConcept, String indiv_concept1, String indiv_concept2, String indiv_concept3, String indiv_concept4, String predRole1, String predRole2, String predRole3, String predRole4) {
    	// A count from 0 to 4 of true flags selects one of templates 6oooo through 6iiii,
    	// regardless of which objects are individuals.
    	int indivCount = 0;
    	
    	// Template query6iiii, query6iiio, query6iioo, query6iooo, query6oooo
    	String template;
    	// Nine slots: the subject at 0, the four objects at 1 to 4, the four predicates at 5 to 8.
    	Object args[] = new Object[9];
    	
    	args[0] = subjConcept;
    	args[1] = indiv_concept1;
    	args[2] = indiv_concept2;
    	args[3] = indiv_concept3;
    	args[4] = indiv_concept4;
    	args[5] = predRole1;
    	args[6] = predRole2;
    	args[7] = predRole3;
    	args[8] = predRole4;
    	
    	if(objIsInd1)indivCount++;
    	if(objIsInd2)indivCount++;
    	if(objIsInd3)indivCount++;
    	if(objIsInd4)indivCount++;
    	
    	if(indivCount == 4){
    		template = mQueryTemplate6iiii;
    	}
    	else if(indivCount == 3){
    		template = mQueryTemplate6iiio;
    	}
    	else if(indivCount == 2){
    		template = mQueryTemplate6iioo;
    	}
    	else if(indivCount == 1){
    		template = mQueryTemplate6iooo;
    	}
    	else{
    		template = mQueryTemplate6oooo;
    	}
    	
    	return String.format(template, args);
    }
}
