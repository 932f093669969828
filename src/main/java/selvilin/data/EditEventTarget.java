package selvilin.data;

public class EditEventTarget {

    /** the author who originally inserted the text fragement */
    private Author originalAuthor;

    /**
     * the last user who reverted(undo = deleted) the text fragment
     * before the current revision
     */
    private Author undoTarget;
	
    /**
     * if previously deleted before, who reinserted(=redo) the deleted part of this piece
     */
    private Author redoTarget;
	
    /**
     * constructor
     * @param originalAuthor original author
     * @param undoTarget last restorer
     * @param redoTarget last deleter
     */
    public EditEventTarget(Author originalAuthor, Author undoTarget, Author redoTarget) {        
        this.originalAuthor= originalAuthor;
        // TextAlgo passes the last restorer second and the last deleter third for deletions, and
        // the reverse order for restorations.
        this.undoTarget = undoTarget;
        this.redoTarget = redoTarget;
    }

    public Author originalAuthor() {
        return this.originalAuthor;
    }
    
    public Author undoTarget() {
        return this.undoTarget;
    }
    
    public Author redoTarget() {
        return this.redoTarget;
    }
    
    
    /**
     * Example: h(original) + 2*h(undo) + 3*h(redo), with the last term left out when redoTarget is
     * null. originalAuthor and undoTarget must be non-null.
     */
    public int hashCode(){
    	int code = this.originalAuthor.username().hashCode()+ 
        					2*this.undoTarget.username().hashCode();
    
    	if(this.redoTarget != null){
        	code+= 3*this.redoTarget.username().hashCode();
        }
        
    	return code;
    }
    
    public boolean equals(Object object){
    	if(!(object instanceof EditEventTarget))
    		return false;
        
    	EditEventTarget target = (EditEventTarget) object;
    	
    	// Authors are compared by username, not by object identity, so different Author objects
    	// with equal usernames match.
    	boolean bool = this.originalAuthor.username().equals(target.originalAuthor.username())
    		&& this.undoTarget.username().equals(target.undoTarget.username());
        
        // redoTarget may be null; two null values are equal, while one null and one set differ.
        if(this.redoTarget ==null && target.redoTarget ==null){
        	return bool;
        }
        else if(this.redoTarget ==null && target.redoTarget !=null 
        		|| this.redoTarget !=null && target.redoTarget ==null){
            return false;
        }
        
        bool = bool && this.redoTarget.username().equals(target.redoTarget.username());
        
        return bool;
    }
}
