package utility;

public class charutil
{
}
